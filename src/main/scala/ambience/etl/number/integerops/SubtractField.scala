package ambience.etl.number.integerops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

/**
 * Subtracts values of two fields and stores result in designated field.
 */
object SubtractField extends ArithmeticFieldOperation with IntegerOperation {
    override val stepType: ETLStepType = ETLStepType("number.integer.SubtractField")
    /**
     * Unlike Subtract, the result is value1 minus value2, so (10, 3) gives 7. Int overflow throws
     * ArithmeticException.
     */
    override def operation(value1: Int, value2: Int): Int = Math.subtractExact(value1, value2)
}
