/*
 * Registers a decimal rounding step whose exact ties go to the even neighbour, so 2.25 becomes 2.2
 * and 2.35 becomes 2.4.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsOperation

object RoundHalfEven extends RoundingToDecimalsOperation with Decimal {
  override val stepType: ETLStepType = ETLStepType("number.decimal.RoundHalfEven")
  override val mode = BigDecimal.RoundingMode.HALF_EVEN
}
