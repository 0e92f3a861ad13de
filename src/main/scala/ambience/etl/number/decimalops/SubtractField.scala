/*
 * Defines a decimal ETL step that subtracts the second operand from the first, rounding the
 * difference with the shared DecimalMathContext.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.ArithmeticFieldOperation
import java.math.{ BigDecimal => JavaBigDecimal }

object SubtractField extends ArithmeticFieldOperation with DecimalOperation {
  val stepType = ETLStepType("number.decimal.SubtractField")
  def operation(value1: JavaBigDecimal, value2: JavaBigDecimal): JavaBigDecimal =
    value1.subtract(value2, DecimalMathContext)

}
