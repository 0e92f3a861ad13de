/*
 * Subtracts the right operand from the left as BigDecimal, rounding with FloatMathContext, under
 * the float Subtract step type.
 */
package ambience.etl.number.floatops

import java.math.BigDecimal

import ambience.etl.ETLStepType
import ambience.etl.number.FloatArithmeticOperation

object Subtract extends FloatArithmeticOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.Subtract")
  override def operation(lhs: BigDecimal, rhs: BigDecimal): BigDecimal = lhs.subtract(rhs, FloatMathContext)
}
