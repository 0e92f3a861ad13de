/*
 * Field-based integer arithmetic step whose operation is multiplication.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object MultiplyField extends ArithmeticFieldOperation with IntegerOperation {
  val stepType = ETLStepType("number.integer.MultiplyField")
  /**
   * multiplyExact makes an int overflow fail with ArithmeticException instead of wrapping
   * silently.
   */
  def operation(value1: Int, value2: Int): Int = Math.multiplyExact(value1, value2)
}
