/*
 * Names a float rounding step using half-up mode, so ties move away from zero: 2.5 to 3.
 */
package ambience.etl.number.floatops

import ambience.etl._
import ambience.etl.number.RoundingToDecimalsOperation

object RoundHalfUp
    extends RoundingToDecimalsOperation
    with Float {
  val stepType = ETLStepType("number.float.RoundHalfUp")
  val mode = BigDecimal.RoundingMode.HALF_UP
}
