/*
 * Gives the calendar-day difference, lhs minus rhs, between two epoch-millisecond instants in a
 * zone by subtracting local epoch-day numbers, so 23:00 to 01:00 the next day counts as 1.
 */
package ambience.etl.timestamp

import java.time.temporal.ChronoField
import java.time.{Instant, ZoneId, ZonedDateTime}

object DiffLogic {
  def diffDays(lhs: Long, rhs: Long, zoneId: ZoneId): Int = {
    val lhsZDT = ZonedDateTime.ofInstant(Instant.ofEpochMilli(lhs), zoneId)
    val rhsZDT = ZonedDateTime.ofInstant(Instant.ofEpochMilli(rhs), zoneId)
    val lhsDate = lhsZDT.getLong(ChronoField.EPOCH_DAY)
    val rhsDate = rhsZDT.getLong(ChronoField.EPOCH_DAY)
    (lhsDate - rhsDate).toInt
  }
}
