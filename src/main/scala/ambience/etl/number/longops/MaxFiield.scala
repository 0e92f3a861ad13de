/*
 * Supplies Long max for the number.long.MaxField step, where both compared fields must hold int32
 * or int64 values.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object MaxField extends ArithmeticFieldOperation with LongOperation {
  val stepType = ETLStepType("number.long.MaxField")
  override def operation(value1: Long, value2: Long): Long = value1.max(value2)
}
