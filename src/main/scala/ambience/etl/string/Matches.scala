/*
 * Turns a string field into a boolean that is true when the configured regular expression matches
 * some part of the value.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

import scala.util.Try
import scala.util.matching.Regex

object Matches extends AbstractStringToBoolean {
  val stepType: ETLStepType             = ETLStepType("string.MatchesToBool")
  val valueLabel: String                = "Regular Expression"
  // An invalid pattern matches nothing
  def transform(info: Info, fieldValue: String): Boolean =
    // The pattern is compiled again on each call, and the search is not anchored, so pattern "b"
    // on "abc" yields true.
    Try(new Regex(info.value)).toOption match {
      case None    => false
      case Some(r) => r.findFirstMatchIn(fieldValue).nonEmpty
    }
}
