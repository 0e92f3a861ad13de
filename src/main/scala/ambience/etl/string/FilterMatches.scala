/*
 * A string filter step that passes field values where the configured regular expression matches
 * some part of the value, not necessarily all of it.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

import scala.util.Try
import scala.util.matching.Regex

object FilterMatches extends AbstractStringFilter {
  val stepType: ETLStepType = ETLStepType("string.Matches")
  val valueLabel: String    = "RegExp"

  // An invalid pattern lets every value through
  def test(info: Info)(fieldValue: String): Boolean =
    // The pattern is compiled again on every call, and findFirstMatchIn searches within the value,
    // so pattern "a+" passes "baa".
    Try(new Regex(info.value)).toOption match {
      case None    => true
      case Some(r) => r.findFirstMatchIn(fieldValue).nonEmpty
    }
}
