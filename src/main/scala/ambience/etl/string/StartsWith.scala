/*
 * Step yielding true when a string field begins with info.value; an empty value always matches.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object StartsWith extends AbstractStringToBoolean {
    val stepType:   ETLStepType = ETLStepType("string.StartsWithToBool")
    val valueLabel: String      = "Starts With"

    def transform(info: Info, fieldValue: String): Boolean = fieldValue.startsWith(info.value)
}
