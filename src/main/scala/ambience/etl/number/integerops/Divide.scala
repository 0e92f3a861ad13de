package ambience.etl
package number
package integerops

/**
 * Integer division truncates toward zero (-7 / 2 = -3); value1 of zero throws ArithmeticException.
 */
final object Divide extends IntegerArithmeticOperation
with IntegerOperation {
  val stepType: ETLStepType = ETLStepType("number.integer.Divide")
    // Operands are taken in reverse order: value2 is divided by value1.
    def operation(value1: Int,
                  value2: Int): Int = value2 / value1
}
