/*
 * Groups TriggerInfo, whose stopped and started timestamps may each be absent.
 */
package ambience.scheduler

object StatusModel {

  case class TriggerInfo(
      _id: String,
      triggerName: String,
      owner: String,
      recordCount: Int,
      status: String,
      stopped: Option[Long],
      started: Option[Long])
}
