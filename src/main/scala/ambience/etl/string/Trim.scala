/*
 * Step that strips leading and trailing whitespace from each string field value.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object Trim extends AbstractStringTransform {
  override val stepType: ETLStepType = ETLStepType("string.Trim")
  override def transform(fieldValue: String): String = fieldValue.trim
}
