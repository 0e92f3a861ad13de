/*
 * A float step that divides one field's value by another's, rounding with the same
 * FloatMathContext as Divide.
 */
package ambience
package etl
package number
package floatops

import java.math.BigDecimal

object DivideField extends ArithmeticFieldOperation with FloatOperation {
  val stepType: ETLStepType = ETLStepType("number.float.DivideField")

  def operation(lhs: BigDecimal, rhs: BigDecimal): BigDecimal =
    lhs.divide(rhs, FloatMathContext)
}
