package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

/**
  * Set the remainder of a long division of field values as the new field value
  */
object RemainderField extends ArithmeticFieldOperation with LongOperation {
  override val stepType: ETLStepType = ETLStepType("number.long.RemainderField")
  /**
   * The sign follows value1: -7 % 3 = -1. A zero value2 throws ArithmeticException.
   */
  override def operation(value1: Long, value2: Long): Long = value1 % value2
}
