/*
 * Names a float field rounding step using half-even mode, so a tie like 3.5 goes to 4.
 */
package ambience.etl.number.floatops

import ambience.etl._
import ambience.etl.number.RoundingToDecimalsFieldOperation

object RoundHalfEvenField
    extends RoundingToDecimalsFieldOperation
    with Float {
  val stepType = ETLStepType("number.float.RoundHalfEvenField")
  val mode = BigDecimal.RoundingMode.HALF_EVEN
}
