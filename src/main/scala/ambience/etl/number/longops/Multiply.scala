/*
 * Defines a long multiplication step; multiplyExact throws ArithmeticException on overflow rather
 * than wrapping, as Long.MaxValue * 2 would.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.LongArithmeticOperation

object Multiply extends LongArithmeticOperation with LongOperation {
  val stepType: ETLStepType         = ETLStepType("number.long.Multiply")
  def operation(value1: Long, value2: Long): Long =
    Math.multiplyExact(value1, value2)
}
