/*
 * Field-based remainder keeps the sign of lhs, so 7.5 remainder -2 gives 1.5, and a zero rhs
 * throws ArithmeticException.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation
import java.math.BigDecimal

object RemainderField extends ArithmeticFieldOperation with FloatOperation {
  val stepType = ETLStepType("number.float.RemainderField")

  def operation(lhs: BigDecimal,
                rhs: BigDecimal): BigDecimal = lhs remainder rhs
}
