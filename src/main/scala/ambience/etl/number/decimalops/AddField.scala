/*
 * Defines the number.decimal.AddField step, which sums two decimal field values with rounding
 * under DecimalMathContext.
 */
package ambience.etl.number.decimalops

import ambience.etl
import etl._
import etl.number._

object AddField
   extends ArithmeticFieldOperation
      with DecimalOperation {
  val stepType = ETLStepType("number.decimal.AddField")

  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal =
    value1.add(value2, DecimalMathContext)

}
