/*
 * Performs the same subtraction as Subtract, lhs minus rhs rounded by FloatMathContext, but
 * through ArithmeticFieldOperation under its own step type.
 */
package ambience.etl.number.floatops

import java.math.BigDecimal

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object SubtractField extends ArithmeticFieldOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.SubtractField")
  override def operation(lhs: BigDecimal, rhs: BigDecimal): BigDecimal = lhs.subtract(rhs, FloatMathContext)
}
