/*
 * Defines a decimal ETL step type whose operation returns the smaller of two BigDecimal values.
 */
package ambience.etl.number.decimalops

import java.math.BigDecimal

import ambience.etl.ETLStepType
import ambience.etl.number.Decimal128ArithmeticOperation

object Min extends Decimal128ArithmeticOperation with DecimalOperation {
  val stepType: ETLStepType = ETLStepType("number.decimal.Min")
  def operation(value1: BigDecimal, value2: BigDecimal): BigDecimal =
    // On a tie compareTo ignores scale, so min(2.0, 2.00) returns value1, 2.0.
    value1.min(value2)
}
