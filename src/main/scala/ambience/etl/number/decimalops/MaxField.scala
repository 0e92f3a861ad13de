/*
 * Picks the larger of two decimal field values as the MaxField ETL step.
 */
package ambience
package etl
package number
package decimalops

object MaxField extends ArithmeticFieldOperation with DecimalOperation {
  val stepType = ETLStepType("number.decimal.MaxField")

  /**
   * On a compareTo tie, value1 is returned with its own scale.
   */
  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal = value1.max(value2)
}
