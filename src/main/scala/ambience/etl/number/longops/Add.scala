package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.LongArithmeticOperation

/** Produces a step adding a constant `long` to a field.*/
object Add extends LongArithmeticOperation with LongOperation {
  val stepType: ETLStepType           = ETLStepType("number.long.Add")
  /**
   * addExact throws ArithmeticException on overflow, e.g. Long.MaxValue + 1, instead of wrapping.
   */
  def operation(value1: Long, value2: Long): Long = Math.addExact(value1, value2)
}
