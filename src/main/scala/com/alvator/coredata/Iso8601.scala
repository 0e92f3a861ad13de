package com.alvator.coredata

import java.time.{Instant, LocalDate, LocalDateTime, OffsetDateTime, ZoneOffset}
import scala.util.Try

object Iso8601 {

  /**
   * An ISO-8601 date or date-time as epoch milliseconds: "2024-05-01T10:00:00Z", with an offset, without one (taken as
   * UTC), or a plain date (its start, UTC).
   */
  def parse(s: String): Option[Long] = {
    val t = s.trim
    Try(Instant.parse(t).toEpochMilli)
      .orElse(Try(OffsetDateTime.parse(t).toInstant.toEpochMilli))
      .orElse(Try(LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli))
      .orElse(Try(LocalDate.parse(t).atStartOfDay(ZoneOffset.UTC).toInstant.toEpochMilli))
      .toOption
  }
}
