/*
 * A string transform that lowercases the whole field value.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object Lower extends AbstractStringTransform {
  val stepType: ETLStepType            = ETLStepType("string.Lower")
  /**
   * The no-argument toLowerCase uses the default locale, so results can vary by locale.
   */
  def transform(fieldValue: String): String = fieldValue.toLowerCase
}
