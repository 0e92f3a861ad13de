/*
 * Integer arithmetic step whose operation keeps the larger of two Ints, so 3 and 7 give 7.
 */
package ambience.etl.number.integerops

import ambience.etl.number.IntegerArithmeticOperation
import ambience.etl._

object Max extends IntegerArithmeticOperation with IntegerOperation {
  override val stepType: ETLStepType = ETLStepType("number.integer.Max")

  def operation(value1: Int, value2: Int): Int = value1.max(value2)
}
