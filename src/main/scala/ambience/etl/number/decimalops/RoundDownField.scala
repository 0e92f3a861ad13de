/*
 * Like RoundDown, but built on RoundingToDecimalsFieldOperation; mode DOWN drops extra digits
 * toward zero, never away from it.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsFieldOperation
import math.BigDecimal.RoundingMode

object RoundDownField extends RoundingToDecimalsFieldOperation with Decimal {

  override val stepType = ETLStepType("number.decimal.RoundDownField")

  override val mode: RoundingMode.RoundingMode = RoundingMode.DOWN

}
