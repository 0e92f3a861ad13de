/*
 * A string filter step that passes field values beginning with the configured prefix.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object FilterStartsWith extends AbstractStringFilter {
  val stepType: ETLStepType          = ETLStepType("string.StartsWith")
  val valueLabel: String             = "Prefix"
  def test(info: Info)(fieldValue: String): Boolean =
    // Matching is case-sensitive, and an empty prefix passes every value.
    fieldValue.startsWith(info.value)
}
