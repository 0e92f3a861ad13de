/*
 * Step that strips a user-given prefix from a string field, leaving fields without that prefix
 * unchanged.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object RemovePrefix extends AbstractStringWithValueTransform {
    val stepType:   ETLStepType = ETLStepType("string.RemovePrefix")
    val valueLabel: String      = "Prefix"

    def transform(fieldValue: String, value: String): String = fieldValue.stripPrefix(value)
}
