/*
 * Field variant of Max: the larger value by BigDecimal.max, mixed into ArithmeticFieldOperation
 * instead of FloatArithmeticOperation.
 */
package ambience.etl.number.floatops

import ambience.etl._
import ambience.etl.number._

object MaxField extends ArithmeticFieldOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.MaxField")

  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal =
    value1.max(value2)
}
