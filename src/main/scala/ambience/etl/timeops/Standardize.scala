package ambience.etl.timeops

import ambience.etl.dateops.{RecordStep, Standardizer}

/** A time written in a pattern, e.g. "5:30 PM" with "h:mm a", as an ISO time (HH:mm:ss). */
object Standardize extends Standardizer("timeops.Standardize", RecordStep.TimeKind, "h:mm a")
