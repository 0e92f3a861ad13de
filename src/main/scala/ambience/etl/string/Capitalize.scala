/*
 * ETL step that uppercases only the first character of a string.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object Capitalize extends AbstractStringTransform {

  override val stepType: ETLStepType = ETLStepType("string.Capitalize")

  /**
   * The remaining characters are left as they are, and empty input stays empty.
   */
  override def transform(fieldValue: String): String = fieldValue.capitalize
}
