/*
 * Defines the decimal subtract step, computing value2 minus value1 under DecimalMathContext, so
 * operation(3, 10) yields 7.
 */
package ambience.etl.number.decimalops

import java.math.{ BigDecimal => JBigDecimal }

import ambience.etl.ETLStepType
import ambience.etl.number._

object Subtract extends Decimal128ArithmeticOperation with DecimalOperation {
  val stepType: ETLStepType = ETLStepType("number.decimal.Subtract")
  // Subtracts value1 from value2
  def operation(value1: JBigDecimal, value2: JBigDecimal): JBigDecimal = value2.subtract(value1, DecimalMathContext)
}
