package ambience.etl.number.floatops

import ambience._, etl._
import etl.number.RoundingToDecimalsFieldOperation
import BigDecimal.RoundingMode._

/**
  * ETL step that rounds a Float with a fixed number of decimal places. The number of decimal places is defined from
  * another [[ambience.etl.Feature Feature]].
  *
  * For more information see the
  * [[ambience.etl.number.RoundingToDecimalsFieldOperation RoundingToDecimalsFieldOperation]] documentation.
  */
object RoundUpField extends RoundingToDecimalsFieldOperation with Float {
  /**
   * UP rounds away from zero, so with two places read from the field 2.001 becomes 2.01.
   */
  @inline val mode     = UP
  @inline val stepType = ETLStepType("number.float.RoundUpField")
}
