/*
 * Names a float rounding step using half-even mode, so ties go to the even neighbour: 2.5 to 2,
 * 3.5 to 4.
 */
package ambience.etl.number.floatops

import ambience.etl._
import ambience.etl.number.RoundingToDecimalsOperation

object RoundHalfEven
    extends RoundingToDecimalsOperation
    with Float {
  val stepType = ETLStepType("number.float.RoundHalfEven")
  val mode = BigDecimal.RoundingMode.HALF_EVEN
}
