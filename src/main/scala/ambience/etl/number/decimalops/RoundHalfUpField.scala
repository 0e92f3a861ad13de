/*
 * Pairs the field-based rounding-to-decimals logic with half-up mode under its own step type.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsFieldOperation
import scala.math.BigDecimal.RoundingMode.RoundingMode

object RoundHalfUpField extends RoundingToDecimalsFieldOperation with Decimal {
  val stepType: ETLStepType = ETLStepType("number.decimal.RoundHalfUpField")
  /**
   * Rounds to the nearest value, with ties away from zero, so -2.345 becomes -2.35.
   */
  val mode: RoundingMode    = BigDecimal.RoundingMode.HALF_UP
}
