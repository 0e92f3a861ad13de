package ambience.etl.timeops

import ambience.etl.dateops.{Extract, RecordStep}

import java.time.temporal.ChronoField

/** Hour, Minute, Second or Millisecond of a time. */
object ExtractComponent extends Extract("timeops.ExtractComponent", RecordStep.TimeKind, List("Hour" -> ChronoField.HOUR_OF_DAY,
  "Minute" -> ChronoField.MINUTE_OF_HOUR, "Second" -> ChronoField.SECOND_OF_MINUTE, "Millisecond" -> ChronoField.MILLI_OF_SECOND))
