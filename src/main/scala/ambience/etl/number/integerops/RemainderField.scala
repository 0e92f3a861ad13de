/*
 * Integer field remainder step taking value1 modulo value2, the reverse operand order of
 * Remainder.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object RemainderField extends ArithmeticFieldOperation with IntegerOperation {
  val stepType: ETLStepType = ETLStepType("number.integer.RemainderField")
  /**
   * operation(10, 3) is 1, while operation(-7, 3) is -1, since % keeps the dividend's sign.
   */
  def operation(value1: Int, value2: Int): Int = value1 % value2
}
