/*
 * Defines a field-wise long step that returns the smaller of two longs; equal inputs give that
 * same value.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object MinField extends ArithmeticFieldOperation with LongOperation {
  val stepType: ETLStepType         = ETLStepType("number.long.MinField")
  def operation(value1: Long, value2: Long): Long =
    value1.min(value2)
}
