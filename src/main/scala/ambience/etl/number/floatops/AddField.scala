/*
 * Adds the values of two fields as a float field step of type number.float.AddField.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation
import java.math.{BigDecimal => JavaBigDecimal}

object AddField extends ArithmeticFieldOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.AddField")

  override def operation(value1: JavaBigDecimal, value2: JavaBigDecimal): JavaBigDecimal =
    // The sum is rounded by FloatMathContext instead of keeping full precision.
    value1.add(value2, FloatMathContext)
}
