/*
 * Divides value1 by value2, truncating toward zero, so -7 / 2 gives -3.
 */
package ambience.etl
package number
package integerops

final object DivideField extends ArithmeticFieldOperation
with IntegerOperation {
  val stepType: ETLStepType = ETLStepType("number.integer.DivideField")
    def operation(value1: Int,
                  value2: Int): Int = value1 / value2
}
