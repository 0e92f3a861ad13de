/*
 * ETL step that turns a field's string into a Boolean that is true when it ends with the
 * configured value.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object EndsWith extends AbstractStringToBoolean {

  override val stepType: ETLStepType = ETLStepType("string.EndsWithToBool")

  override val valueLabel: String = "Ends With"

  /**
   * The match is case-sensitive, so "report.csv" matches ".csv" but not ".CSV".
   */
  override def transform(info: Info, fieldValue: String): Boolean = fieldValue.endsWith(info.value)
}
