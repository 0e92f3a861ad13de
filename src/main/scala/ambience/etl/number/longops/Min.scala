/*
 * Defines a long arithmetic step that keeps the smaller of two values; for example, min(3, -7) is
 * -7.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.LongArithmeticOperation

object Min extends LongArithmeticOperation with LongOperation {
  val stepType: ETLStepType         = ETLStepType("number.long.Min")
  def operation(value1: Long, value2: Long): Long =
    value1.min(value2)
}
