/*
 * Multiplies two decimal field values for an arithmetic ETL step registered under its step type.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation

object MultiplyField extends ArithmeticFieldOperation with DecimalOperation {
  val stepType: ETLStepType = ETLStepType("number.decimal.MultiplyField")

  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal =
    // The product is rounded with DecimalMathContext, so very long products are not kept exactly.
    value1.multiply(value2, DecimalMathContext)
}
