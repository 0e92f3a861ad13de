/*
 * Field-level float step that combines two decimal field values into the smaller one.
 */
package ambience.etl.number.floatops

import java.math.{BigDecimal => JBigDecimal}

import ambience.etl.number.ArithmeticFieldOperation
import ambience.etl.ETLStepType

object MinField extends ArithmeticFieldOperation with FloatOperation {
  val stepType = ETLStepType("number.float.MinField")

  /**
   * When both values compare equal, value1 and its scale are kept.
   */
  def operation(value1: JBigDecimal, value2: JBigDecimal): JBigDecimal =
    value1.min(value2)
}
