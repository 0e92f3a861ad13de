/*
 * Adds two decimals as a float arithmetic step of type number.float.Add.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.FloatArithmeticOperation
import java.math.{BigDecimal => JavaBigDecimal}

object Add extends FloatArithmeticOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.Add")

  override def operation(lhs: JavaBigDecimal, rhs: JavaBigDecimal): JavaBigDecimal =
    // The sum is rounded by FloatMathContext instead of keeping full precision.
    lhs.add(rhs, FloatMathContext)
}
