/*
 * Defines a field-based step type with its own identifier that keeps the smaller of two decimals.
 */
package ambience.etl.number.decimalops

import java.math.BigDecimal

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object MinField extends ArithmeticFieldOperation with DecimalOperation {
  val stepType: ETLStepType = ETLStepType("number.decimal.MinField")
  def operation(value1: BigDecimal, value2: BigDecimal): BigDecimal =
    // Equal values with different scales give back value1 with its own scale.
    value1.min(value2)
}
