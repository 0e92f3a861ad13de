/*
 * Step that strips a user-given suffix from a string field, leaving fields without that suffix
 * unchanged.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object RemoveSuffix extends AbstractStringWithValueTransform {
    val stepType:   ETLStepType = ETLStepType("string.RemoveSuffix")
    val valueLabel: String      = "Suffix"

    def transform(fieldValue: String, value: String): String = fieldValue.stripSuffix(value)
}
