package ambience.etl.timeops

import ambience.etl.dateops.{Elapsed, RecordStep}

/** The whole hours, minutes, seconds or milliseconds from a time to now, today (negative for a time still to come). */
object PeriodElapsedFromTime extends Elapsed("timeops.PeriodElapsedFromTime", RecordStep.TimeKind, List("Hours", "Minutes", "Seconds", "Millis"))
