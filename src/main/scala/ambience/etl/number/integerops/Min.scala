/*
 * Integer operation returning the smaller of two values, so 4 and 7 give 4.
 */
package ambience
package etl
package number
package integerops

object Min extends IntegerArithmeticOperation with IntegerOperation {
  val stepType: ETLStepType = ETLStepType("number.integer.Min")

  def operation(value1: Int, value2: Int): Int = value1.min(value2)
}
