/*
 * Integer remainder step that divides its second argument by its first.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLStepType
import ambience.etl.number.IntegerArithmeticOperation

object Remainder extends IntegerArithmeticOperation with IntegerOperation {
  val stepType: ETLStepType = ETLStepType("number.integer.Remainder")
  /**
   * operation(3, 10) is 1; a zero value1 throws ArithmeticException.
   */
  def operation(value1: Int, value2: Int): Int = value2 % value1
}
