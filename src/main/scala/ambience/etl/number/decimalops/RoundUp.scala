/*
 * Supplies round-up mode and its step type to the shared rounding-to-decimals logic.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsOperation
import scala.math.BigDecimal.RoundingMode.RoundingMode

object RoundUp extends RoundingToDecimalsOperation with Decimal {
  val stepType: ETLStepType = ETLStepType("number.decimal.RoundUp")
  /**
   * Any nonzero dropped digit pushes away from zero, so 1.201 at two decimals becomes 1.21.
   */
  val mode: RoundingMode    = BigDecimal.RoundingMode.UP
}
