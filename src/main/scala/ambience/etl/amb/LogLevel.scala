/*
 * Numeric log-level thresholds, ERROR highest and spaced 10000 apart, plus the select choices
 * offering them from DEBUG to ERROR as JSON integers.
 */
package ambience.etl.amb

import ambience.panel.Panel.SelectChoice
import io.circe.Json

object LogLevel {

  val ERROR_INT = 40000
  val WARN_INT  = 30000
  val INFO_INT  = 20000
  val DEBUG_INT = 10000

  val LevelChoices: List[SelectChoice] = List(
    SelectChoice("DEBUG", Json.fromInt(DEBUG_INT)),
    SelectChoice("INFO", Json.fromInt(INFO_INT)),
    SelectChoice("WARN", Json.fromInt(WARN_INT)),
    SelectChoice("ERROR", Json.fromInt(ERROR_INT))
  )

}
