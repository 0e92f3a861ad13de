/*
 * Builds a locale-aware formatter from a pattern, giving a failed Try for an invalid pattern. It
 * then renders epoch-millisecond timestamps as text in a given zone.
 */
package ambience.etl.timestamp

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId, ZonedDateTime}
import java.util.Locale
import scala.util.Try

object FormatLogic {
  def buildFormatter(format: String, locale: Locale): Try[DateTimeFormatter] = Try {
    DateTimeFormatter.ofPattern(format).withLocale(locale)
  }

  def apply(formatter: DateTimeFormatter, ts: Long, zoneId: ZoneId): String = {
    val zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId)
    formatter.format(zdt)
  }
}
