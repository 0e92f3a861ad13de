package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingToDecimalsFieldOperation

import scala.math.BigDecimal.RoundingMode.*

/**
  * [[ambience.etl.ETLStep]] for rounding the [[Float]] value in a column downwards to the number of decimal places
  * stored in a separate column.
  */
object RoundDownField extends RoundingToDecimalsFieldOperation with Float:
  override val stepType = ETLStepType("number.float.RoundDownField")
  /**
   * DOWN truncates toward zero, so 3.789 with 2 in the decimals column gives 3.78.
   */
  override val mode = DOWN
