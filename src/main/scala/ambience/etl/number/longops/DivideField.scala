package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

/** Produces a step dividing two long fields, giving a result which is a long.*/
object DivideField extends ArithmeticFieldOperation with LongOperation {
  val stepType: ETLStepType           = ETLStepType("number.long.DivideField")
  /**
   * Truncates toward zero, so -7 / 2 gives -3; a zero value2 throws ArithmeticException.
   */
  def operation(value1: Long, value2: Long): Long = value1 / value2
}
