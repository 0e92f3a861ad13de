/*
 * ETL step that prepends the configured Prefix value to a field's string.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object AddPrefix extends AbstractStringWithValueTransform {

  override val stepType: ETLStepType = ETLStepType("string.AddPrefix")

  override val valueLabel: String = "Prefix"

  /**
   * Example: value "Dr. " and field "Smith" give "Dr. Smith".
   */
  override def transform(fieldValue: String, value: String): String = value + fieldValue
}
