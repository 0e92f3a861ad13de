/*
 * Maps names to optional types: the empty instance returns None for every name, and a fixed
 * instance looks names up in a map.
 */
package ambience
package agg

import com.alvator.coredata.Data.Type

trait TypeHints {
  def getType(name: String): Option[Type]
}

object TypeHints {
  
  val empty: TypeHints =
    new TypeHints {
      def getType(name: String): Option[Type] = None
    }
    
  def apply(values: Map[String, Type]): TypeHints =
    FixedTypeHints(values)
}

final case class FixedTypeHints(values: Map[String, Type]) extends TypeHints {
  /**
   * A name absent from the map gives None.
   */
  def getType(name: String): Option[Type] = values.get(name)
}
