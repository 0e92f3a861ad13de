/*
 * Float step that reduces two decimal operands to the smaller one.
 */
package ambience.etl.number.floatops

import java.math.{BigDecimal => JBigDecimal}

import ambience.etl.number.FloatArithmeticOperation
import ambience.etl.ETLStepType

object Min extends FloatArithmeticOperation with FloatOperation {
  val stepType = ETLStepType("number.float.Min")

  /**
   * Ties by compareTo return lhs, so 1.0 vs 1.00 gives 1.0.
   */
  override def operation(lhs: JBigDecimal, rhs: JBigDecimal): JBigDecimal =
    lhs.min(rhs)
}
