package ambience.scheduler.util

import java.time.{Instant, ZoneId, ZonedDateTime}
import java.time.temporal.ChronoUnit

import org.joda.time.{DateTime, DateTimeZone}

/**
 * The cron expression of com.alvator.chore.util.CronExp seen through java.time: the zone and the
 * times go in and come out as java.time values, Joda-Time is used inside. A bad expression throws
 * java.text.ParseException at construction.
 */
class CronExp(cron: String, zone: ZoneId) {
  private val inner = new com.alvator.chore.util.CronExp(cron, DateTimeZone.forTimeZone(java.util.TimeZone.getTimeZone(zone)))

  /** The first fire time strictly after t, in t's zone, on a whole second (t's fraction of a second is dropped). */
  def getTimeAfter(t: ZonedDateTime): Option[ZonedDateTime] =
    inner.getTimeAfter(new DateTime(t.truncatedTo(ChronoUnit.SECONDS).toInstant.toEpochMilli)).map(d => Instant.ofEpochMilli(d.getMillis).atZone(t.getZone))
}
