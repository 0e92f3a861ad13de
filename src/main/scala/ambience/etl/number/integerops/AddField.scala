/*
 * Declares the AddField step; addExact makes Int.MaxValue + 1 throw ArithmeticException instead of
 * wrapping.
 */
package ambience.etl
package number
package integerops

final object AddField extends ArithmeticFieldOperation
with IntegerOperation {
    val stepType: ETLStepType = ETLStepType("number.integer.AddField")
    def operation(value1: Int,
                  value2: Int): Int = java.lang.Math.addExact(value1, value2)
}
