package com.alvator.api

/** Outcomes of scheduled and engine jobs. */
object SchedulerAPI {

  /** A job's outcome: `value` is the stored code (and i18n key suffix), `name` the stored status text. */
  sealed abstract class TriggerStatus(val value: Int, val name: String) {
    override def toString: String = name
  }

  object TriggerStatus {
    case object NotStarted extends TriggerStatus(0, "NotStarted")
    case object Completed extends TriggerStatus(1, "Completed")
    case object CompletedWithWarnings extends TriggerStatus(2, "CompletedWithWarnings")
    case object StartedButNotFinished extends TriggerStatus(3, "StartedButNotFinished")
    case object Failed extends TriggerStatus(4, "Failed")
  }
}
