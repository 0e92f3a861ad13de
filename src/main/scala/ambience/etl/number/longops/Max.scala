/*
 * Supplies Long max as the operation for the number.long.Max step, so 3 and 7 give 7.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.LongArithmeticOperation

object Max extends LongArithmeticOperation with LongOperation {
  val stepType = ETLStepType("number.long.Max")
  override def operation(value1: Long, value2: Long): Long = value1.max(value2)
}
