/*
 * Float multiply step: takes two decimal operands and returns their product, rounded with the
 * shared float math context.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.FloatArithmeticOperation

object Multiply extends FloatArithmeticOperation with FloatOperation {
  override val stepType: ETLStepType = ETLStepType("number.float.Multiply")

  override def operation(lhs: java.math.BigDecimal, rhs: java.math.BigDecimal): java.math.BigDecimal =
    lhs.multiply(rhs, FloatMathContext)
}
