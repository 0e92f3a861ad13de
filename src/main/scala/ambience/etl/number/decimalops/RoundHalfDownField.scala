/*
 * Field-operation counterpart of half-down rounding under its own step type, so a tie such as -1.5
 * at zero decimals becomes -1.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsFieldOperation

object RoundHalfDownField extends RoundingToDecimalsFieldOperation with Decimal {
  override val stepType: ETLStepType = ETLStepType("number.decimal.RoundHalfDownField")
  override val mode = BigDecimal.RoundingMode.HALF_DOWN
}
