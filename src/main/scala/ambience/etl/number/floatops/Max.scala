/*
 * Float Max step, returning the larger operand via BigDecimal.max after FloatOperation converts
 * both.
 */
package ambience.etl.number.floatops

import ambience.etl.number._
import ambience.etl._

object Max extends FloatArithmeticOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.Max")

  def operation(lhs: java.math.BigDecimal, rhs: java.math.BigDecimal): java.math.BigDecimal =
    lhs.max(rhs)

}
