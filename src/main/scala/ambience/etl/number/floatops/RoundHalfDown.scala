package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsOperation

import scala.math.BigDecimal.RoundingMode.*

/**
  * [[ambience.etl.ETLStep]] for rounding the [[Float]] value in a column to a certain number of decimal points, rounding down from
  * equidistance
  */
object RoundHalfDown extends RoundingToDecimalsOperation with Float:
  override val stepType = ETLStepType("number.float.RoundHalfDown")
  /**
   * HALF_DOWN sends exact ties toward zero, so 2.25 at 1 decimal gives 2.2.
   */
  override val mode = HALF_DOWN
