/*
 * Applies the same larger-of-two Int rule as Max, but through ArithmeticFieldOperation and under
 * its own step type.
 */
package ambience.etl.number.integerops

import ambience.etl.number.ArithmeticFieldOperation
import ambience.etl._

object MaxField extends ArithmeticFieldOperation with IntegerOperation {
  override val stepType: ETLStepType = ETLStepType("number.integer.MaxField")

  def operation(value1: Int, value2: Int): Int = value1.max(value2)
}
