/*
 * Multiplies two field values as a field-to-field float step, rounding the product with the shared
 * float math context.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object MultiplyField extends ArithmeticFieldOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.MultiplyField")

  override def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal =
    value1.multiply(value2, FloatMathContext)
}
