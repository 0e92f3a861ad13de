/*
 * A string transform that strips leading whitespace and leaves trailing whitespace untouched.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object LeftTrim extends AbstractStringTransform {
  val stepType: ETLStepType = ETLStepType("string.LeftTrim")
  def transform(value: String): String =
    // isWhitespace also covers tabs and newlines, so "\t x " becomes "x ".
    value.dropWhile(_.isWhitespace)
}
