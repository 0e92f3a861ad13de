package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.LongArithmeticOperation

/**
  * Set the remainder of a long division as the new field value
  */
object Remainder extends LongArithmeticOperation with LongOperation {
  override val stepType: ETLStepType = ETLStepType("number.long.Remainder")
  /**
   * Operands are reversed: operation(3, 10) is 10 % 3 = 1. A zero value1 throws
   * ArithmeticException.
   */
  override def operation(value1: Long, value2: Long): Long = value2 % value1
}
