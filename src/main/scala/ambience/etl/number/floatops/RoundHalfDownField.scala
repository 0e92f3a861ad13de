/*
 * Gives the inherited field rounding a float step name and half-down mode, so a tie like 2.5 goes
 * to 2.
 */
package ambience.etl.number.floatops

import ambience.etl._
import ambience.etl.number.RoundingToDecimalsFieldOperation

object RoundHalfDownField
    extends RoundingToDecimalsFieldOperation
    with Float {
  val stepType = ETLStepType("number.float.RoundHalfDownField")
  val mode = BigDecimal.RoundingMode.HALF_DOWN
}
