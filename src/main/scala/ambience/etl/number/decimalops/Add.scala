/*
 * Defines the number.decimal.Add step, which sums two decimals with rounding under
 * DecimalMathContext.
 */
package ambience.etl.number.decimalops

import ambience.etl
import etl._
import etl.number._

object Add
   extends Decimal128ArithmeticOperation
      with DecimalOperation {
  val stepType = ETLStepType("number.decimal.Add")

  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal =
    value1.add(value2, DecimalMathContext)

}
