/*
 * Defines the long field-subtraction step, which subtracts value2 from value1.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object SubtractField extends ArithmeticFieldOperation with LongOperation {
  override val stepType: ETLStepType = ETLStepType("number.long.SubtractField")

  /**
   * The argument order is the reverse of Subtract, so operation(10, 3) gives 7. Overflow throws
   * ArithmeticException.
   */
  override def operation(value1: Long, value2: Long): Long = java.lang.Math.subtractExact(value1, value2)
}
