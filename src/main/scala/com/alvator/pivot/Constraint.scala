/*
 * Represents one field-equals-value condition, sorted by field name and then by the value's JSON
 * text.
 */
package com.alvator

package pivot

import io.circe._

import com.alvator.coredata.Data._

//----------------------------------------------------------------------------------------------------------------------

case class Constraint(field: Field, value: Json) extends Ordered[Constraint] {

  def compare(other: Constraint): Int = {
    val i = field.name compare other.field.name
    if (i == 0)
      value.toString() compare other.value.toString()
    else
      i
  }

  def pair: (Field, Json) = field -> value

  /**
   * Looks the field up in the record's id map; an absent key gives None and never matches.
   */
  def matches(rec: Record): Boolean = rec.id.get(field.name) == Option(value)
}

//----------------------------------------------------------------------------------------------------------------------
