/*
 * Holds an immutable list of constraints with at most one value per field, and C is the only
 * implementation. The Constraints factory sorts every list it builds, so values stay in field-name
 * order. Adding a constraint for a field already present replaces its value with a conflict marker
 * rather than keeping either value. withDefault merges in another set only for fields not yet
 * present.
 */
package com.alvator

package pivot

import io.circe._

import com.alvator.coredata.Data._

//----------------------------------------------------------------------------------------------------------------------

sealed trait Constraints {
  def isEmpty: Boolean

  def head: Constraint

  def tail: Constraints

  def get(name: Field): Option[Json]

  def +(c: Constraint): Constraints

  // add to this set of Constraints the supplied ones as defaults
  def withDefault(cs: Constraints): Constraints

  def values: List[Constraint]

  override def toString: String = {
    "[" + (values.map(c => s"${c.field.name}=${c.value}") mkString ",") + "]"
  }
}

//----------------------------------------------------------------------------------------------------------------------

object Constraints {

  /**
   * Root is the constraint carried by a tree's root node, with a null JSON value.
   */
  val Root: Constraint = Constraint(Field("elx_all", Unknown, EmptyFieldProperties), Json.Null)

  def apply(values: List[Constraint]): Constraints = C(values.sorted)

  //--------------------------------------------------------------------------------------------------------------------

  case class C(values: List[Constraint]) extends Constraints {
    /**
     * Built on first lookup; if a field appears twice, the later one in the list wins.
     */
    lazy val map: Map[Field, Json] = values.map(_.pair).toMap

    def isEmpty: Boolean = values.isEmpty

    def head: Constraint = values.headOption.getOrElse(throw new RuntimeException("Empty constraint"))

    def tail: Constraints = C(values.drop(1))

    def get(name: Field): Option[Json] = map.get(name)

    def +(c: Constraint): Constraints = {
      if (map.get(c.field).isDefined) {
        // With region="EU" present, adding region="US" yields region="!conflict!".
        val m = map + (c.field -> Json.fromString("!conflict!"))
        Constraints(m.map { case (a, b) => Constraint(a, b) }.toList)
      } else {
        Constraints(c :: values)
      }
    }

    // add to this set of Constraints the supplied ones as defaults
    def withDefault(cs: Constraints): Constraints = {
      val names: Set[Field] = values.map(_.field).toSet
      // Existing values win, and defaults only fill fields this set lacks.
      val toAdd: List[Constraint] = cs.values.filterNot(c => names.contains(c.field))
      Constraints(values ::: toAdd)
    }
  }
}

//----------------------------------------------------------------------------------------------------------------------
