/*
 * Defines the common shape of a named BSON-to-BSON conversion and a registry that looks converters
 * up by name.
 */
package ambience.etl.structure.conversions

import org.bson.BsonValue

trait TypeConverter {

  def name: String

  def apply(b: BsonValue): Option[BsonValue]
}

object TypeConverter {

  val Converters: List[TypeConverter] =
    List(
      ToBinaryUTF8,
      ToBoolean,
      ToDateTime,
      ToDecimal128,
      ToDouble,
      ToInt32,
      ToInt64,
      ToString
    )

  /**
   * If two converters shared a name, the later one in the list would win.
   */
  val ConverterMap: Map[String, TypeConverter] = Converters.map(c => c.name -> c).toMap
}
