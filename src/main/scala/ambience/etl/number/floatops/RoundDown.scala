package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsOperation

import scala.math.BigDecimal.RoundingMode.*

/**
  * [[ambience.etl.ETLStep]] for rounding the [[Float]] value in a column downwards to a certain number of decimal points
  */
object RoundDown extends RoundingToDecimalsOperation with Float:
  override val stepType = ETLStepType("number.float.RoundDown")
  /**
   * DOWN rounds toward zero, so -1.27 at 1 decimal gives -1.2.
   */
  override val mode = DOWN
