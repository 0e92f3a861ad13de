/*
 * ETL step that turns a field's string into a Boolean that is true when it contains the configured
 * value.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object Contains extends AbstractStringToBoolean {

  override val stepType: ETLStepType = ETLStepType("string.ContainsToBool")

  override val valueLabel: String = "Contains"

  /**
   * The match is case-sensitive, so "Hello" contains "ell" but not "ELL".
   */
  override def transform(info: Info, fieldValue: String): Boolean = fieldValue.contains(info.value)

}
