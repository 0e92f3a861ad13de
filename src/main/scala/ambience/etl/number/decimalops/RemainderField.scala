/*
 * Defines a decimal field step yielding value1's remainder by value2.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.ArithmeticFieldOperation
import ambience.etl.ETLStepType

object RemainderField extends ArithmeticFieldOperation with DecimalOperation {

  override val stepType = ETLStepType("number.decimal.RemainderField")

  /**
   * Sign follows value1: -7 remainder 3 gives -1; zero value2 throws.
   */
  override def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal = value1.remainder(value2)

}
