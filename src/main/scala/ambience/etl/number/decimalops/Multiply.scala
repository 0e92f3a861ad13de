/*
 * Multiplies two decimals under DecimalMathContext, so the product is rounded to that context's
 * precision rather than kept exact.
 */
package ambience.etl.number.decimalops

import java.math.{ BigDecimal => JBigDecimal }

import ambience.etl.ETLStepType
import ambience.etl.number.Decimal128ArithmeticOperation

object Multiply extends Decimal128ArithmeticOperation with DecimalOperation {

  val stepType: ETLStepType = ETLStepType("number.decimal.Multiply")

  def operation(value1: JBigDecimal, value2: JBigDecimal): JBigDecimal =
    value1.multiply(value2, DecimalMathContext)
}
