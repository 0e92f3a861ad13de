package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.LongArithmeticOperation

/** Produces a step dividing a long field by a constant long, giving a result which is a long.*/
object Divide extends LongArithmeticOperation with LongOperation {
  val stepType: ETLStepType           = ETLStepType("number.long.Divide")
  /**
   * Long division truncates toward zero, so 7 / 2 gives 3; zero value1 throws ArithmeticException.
   */
  def operation(value1: Long, value2: Long): Long = value2 / value1
}
