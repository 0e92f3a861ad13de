package ambience.etl.timestamp

/** The calendar days in the server's zone. */
object LocalDiffDays extends DiffDays("timestamp.LocalDiffDays", false)
