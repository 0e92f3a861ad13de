/*
 * Computes a Decimal128 remainder in which the second operand is the dividend.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.Decimal128ArithmeticOperation
import ambience.etl.ETLStepType

object Remainder extends Decimal128ArithmeticOperation with DecimalOperation {
  override val stepType: ETLStepType = ETLStepType("number.decimal.Remainder")

  override def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal =
    // value1 is the divisor, so value1 of 3 and value2 of 10 give 1.
    value2.remainder(value1)
}
