/*
 * Divides one decimal field by another as an ETL step, rounding the quotient to
 * DecimalMathContext.
 */
package ambience
package etl
package number
package decimalops

object DivideField extends ArithmeticFieldOperation with DecimalOperation {
  val stepType = ETLStepType("number.decimal.DivideField")

  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal = 
    // A zero divisor throws ArithmeticException.
    value1.divide(value2, DecimalMathContext)
}
