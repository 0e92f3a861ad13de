/*
 * Decimal rounding step whose mode, DOWN, truncates toward zero: 2.79 to one place gives 2.7, and
 * -2.79 gives -2.7.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsOperation
import math.BigDecimal.RoundingMode

object RoundDown extends RoundingToDecimalsOperation with Decimal {

  override val stepType = ETLStepType("number.decimal.RoundDown")

  override val mode: RoundingMode.RoundingMode = RoundingMode.DOWN

}
