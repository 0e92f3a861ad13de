/*
 * A string filter step that passes field values containing the configured substring anywhere.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object FilterContains extends AbstractStringFilter {
  val stepType: ETLStepType          = ETLStepType("string.Contains")
  val valueLabel: String             = "Substring"
  def test(info: Info)(fieldValue: String): Boolean =
    // Matching is case-sensitive, and an empty substring passes every value.
    fieldValue.contains(info.value)
}
