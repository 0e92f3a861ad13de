package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

/** Produces a step adding two long fields, giving a result which is a long.*/
object AddField extends ArithmeticFieldOperation with LongOperation {
  val stepType: ETLStepType           = ETLStepType("number.long.AddField")
  /**
   * addExact makes overflowing sums such as Long.MaxValue + 1 throw ArithmeticException rather
   * than wrap.
   */
  def operation(value1: Long, value2: Long): Long = Math.addExact(value1, value2)
}
