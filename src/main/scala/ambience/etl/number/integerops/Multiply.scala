/*
 * Integer arithmetic step that multiplies two int values.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLStepType
import ambience.etl.number.IntegerArithmeticOperation

object Multiply extends IntegerArithmeticOperation with IntegerOperation {
  val stepType = ETLStepType("number.integer.Multiply")
  /**
   * Overflow throws ArithmeticException rather than wrapping, e.g. 65536 * 65536.
   */
  def operation(value1: Int, value2: Int) = Math.multiplyExact(value1, value2)
}
