/*
 * A string filter step that passes field values ending with the configured suffix.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object FilterEndsWith extends AbstractStringFilter {
  val stepType: ETLStepType          = ETLStepType("string.EndsWith")
  val valueLabel: String             = "Suffix"
  def test(info: Info)(fieldValue: String): Boolean =
    // Matching is case-sensitive, and an empty suffix passes every value.
    fieldValue.endsWith(info.value)
}
