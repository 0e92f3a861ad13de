/*
 * Step dropping trailing whitespace; for example " ab\t " becomes " ab", keeping leading spaces.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object RightTrim extends AbstractStringTransform {
    val stepType: ETLStepType = ETLStepType("string.RightTrim")

    def transform(value: String): String = value.reverse.dropWhile(c => Character.isWhitespace(c)).reverse
}
