/*
 * ETL step that appends the configured Suffix value to a field's string.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object AddSuffix extends AbstractStringWithValueTransform {

  override val stepType: ETLStepType = ETLStepType("string.AddSuffix")

  override val valueLabel: String = "Suffix"

  /**
   * Example: field "report" and value ".csv" give "report.csv".
   */
  override def transform(fieldValue: String, value: String): String = fieldValue + value

}
