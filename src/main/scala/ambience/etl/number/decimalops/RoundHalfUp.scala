/*
 * Supplies the half-up rounding mode and its step type to the shared rounding-to-decimals logic.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsOperation
import scala.math.BigDecimal.RoundingMode.RoundingMode

object RoundHalfUp extends RoundingToDecimalsOperation with Decimal {
  val stepType: ETLStepType = ETLStepType("number.decimal.RoundHalfUp")
  /**
   * Ties go away from zero, so 2.345 at two decimals becomes 2.35.
   */
  val mode: RoundingMode    = BigDecimal.RoundingMode.HALF_UP
}
