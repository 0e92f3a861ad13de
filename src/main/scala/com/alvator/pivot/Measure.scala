/*
 * Describes an aggregated measure, deriving its display label and a constraint that identifies it
 * under a shared pseudo-field.
 */
package com.alvator.pivot

import com.alvator.coredata.Data._
import io.circe.Json

case class Measure(
                          field: Field,
                          operation: Operation.Type,
                          alignment: Alignment.Type,
                          optLabel: Option[String] = None,
                          format: Json => String,
                          calculation: String,
                          raw: Option[Json]
                        ) {

  /**
   * Without an explicit label, the operation produces the name for this field.
   */
  def label: String = optLabel.getOrElse(operation.name(field))

  def constraint: Constraint =
    // The value joins the field name and the operation name with an underscore, so a field named
    // sales with opName sum gives sales_sum.
    Constraint(Measure.Key, Json.fromString(field.name + "_" + operation.opName))
}

object Measure {
  // Pseudo-field under which measure constraints are keyed
  val Key: Field = Field("{Measure}", Unknown, EmptyFieldProperties)

  object Calculation {
    val Normal = "Normal"
    val RatioOfColumn = "%Column"
    val RatioOfRow = "%Row"
  }
}
