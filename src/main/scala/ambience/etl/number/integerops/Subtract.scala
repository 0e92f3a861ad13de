/*
 * Integer ETL step that subtracts one operand from the other, throwing ArithmeticException on
 * overflow.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLStepType
import ambience.etl.number.IntegerArithmeticOperation

/**
 * Subtracts provided value from each field.
 */
object Subtract extends IntegerArithmeticOperation with IntegerOperation {
    override val stepType: ETLStepType = ETLStepType("number.integer.Subtract")
    /**
     * Operands are reversed, so the result is value2 minus value1.
     */
    override def operation(value1: Int, value2: Int): Int = Math.subtractExact(value2, value1)
}
