package ambience.etl.number.floatops

import ambience._, etl._
import etl.number.RoundingToDecimalsOperation
import BigDecimal.RoundingMode._

/**
  * ETL step that rounds a Float with a fixed number of decimal places.
  *
  * For more information see the [[ambience.etl.number.RoundingToDecimalsOperation RoundingToDecimalsOperation]]
  * documentation.
  */
object RoundUp extends RoundingToDecimalsOperation with Float {
  /**
   * UP rounds away from zero, so at one decimal place 1.21 becomes 1.3 and -1.21 becomes -1.3.
   */
  @inline val mode     = UP
  @inline val stepType = ETLStepType("number.float.RoundUp")
}
