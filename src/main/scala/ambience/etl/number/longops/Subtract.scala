/*
 * Defines the long Subtract arithmetic step, which computes the difference between two values.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.LongArithmeticOperation

object Subtract extends LongArithmeticOperation with LongOperation {
  override val stepType: ETLStepType = ETLStepType("number.long.Subtract")

  // Subtracts value1 from value2
  override def operation(value1: Long, value2: Long): Long = java.lang.Math.subtractExact(value2, value1)
}
