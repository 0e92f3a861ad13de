/*
 * Returns the larger of two decimals as the number.decimal.Max ETL step.
 */
package ambience
package etl
package number
package decimalops

object Max extends Decimal128ArithmeticOperation with DecimalOperation {
  val stepType = ETLStepType("number.decimal.Max")

  /**
   * On a compareTo tie, 2.0 versus 2.00 returns value1, 2.0.
   */
  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal = value1.max(value2)
}
