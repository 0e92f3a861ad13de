/*
 * Declares the integer Add step, whose operation sums two Ints and throws ArithmeticException on
 * overflow rather than wrapping.
 */
package ambience.etl
package number
package integerops

final object Add extends IntegerArithmeticOperation
with IntegerOperation {
  val stepType: ETLStepType = ETLStepType("number.integer.Add")
  def operation(value1: Int,
                value2: Int): Int = java.lang.Math.addExact(value1, value2)
}
