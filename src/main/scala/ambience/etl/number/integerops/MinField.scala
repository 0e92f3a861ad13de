/*
 * Yields the smaller of two integers as a field operation, so -2 and 5 give -2.
 */
package ambience
package etl
package number
package integerops

object MinField extends ArithmeticFieldOperation with IntegerOperation {
  val stepType: ETLStepType = ETLStepType("number.integer.MinField")

  def operation(value1: Int, value2: Int): Int = value1.min(value2)
}
