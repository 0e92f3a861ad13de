/*
 * Pairs the field-based rounding-to-decimals logic with round-up mode under its own step type.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsFieldOperation
import scala.math.BigDecimal.RoundingMode.RoundingMode

object RoundUpField extends RoundingToDecimalsFieldOperation with Decimal {
  val stepType: ETLStepType = ETLStepType("number.decimal.RoundUpField")
  /**
   * Rounds away from zero, so -1.201 at two decimals becomes -1.21.
   */
  val mode: RoundingMode    = BigDecimal.RoundingMode.UP
}
