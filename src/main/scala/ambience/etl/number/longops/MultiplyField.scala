/*
 * Registers a merge-free arithmetic step that multiplies two field values as longs.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

/**
  * Multiply field values as longs
  */
object MultiplyField extends ArithmeticFieldOperation with LongOperation {
  override val stepType: ETLStepType = ETLStepType("number.long.MultiplyField")
  /**
   * multiplyExact throws ArithmeticException on overflow, e.g. Long.MaxValue times 2, instead of
   * wrapping negative.
   */
  override def operation(value1: Long, value2: Long): Long = Math.multiplyExact(value1, value2)
}
