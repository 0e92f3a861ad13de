/*
 * Pairs a set of constraints with the JSON value found under them.
 */
package com.alvator.pivot

import io.circe.Json

case class Tuple(constraints: Constraints, value: Json) {
  override def toString: String = constraints.toString + " = " + value.noSpaces
}
