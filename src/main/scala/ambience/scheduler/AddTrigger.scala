/*
 * Builds a disabled trigger owned by the given user, whose job carries the requested report, and
 * saves it as JSON through the scheduler module's trigger manager. A successful save yields the
 * stored document's "_id", and a failure yields the error's message.
 */
package ambience.scheduler

import ambience.module.UserDB.User
import ambience.scheduler.Model.{Job, Trigger}
import com.alvator.arch.Elixir
import io.circe.syntax._
import monix.eval.Task

object AddTrigger {
  final case class AddStructure(
      name: String,
      report: String
  )

  def apply(
      user: User,
      add: AddStructure
  ): Task[Either[String, String]] = {
    val base = Trigger()
    val job = Job()
    val newJob = job.copy(report = add.report)
    val newTrigger = base
      .copy(name = add.name, enabled = false, owner = user.id, job = newJob)
    // Save the trigger via the trigger manager and return its id
    Elixir
      .get[SchedulerModule]
      .triggerManager
      .save(user, newTrigger.asJson)
      .map {
        case Right(json) =>
          // If the saved JSON has no string "_id", the result is still a Right, holding an empty
          // string.
          Right(json.hcursor.downField("_id").as[String].getOrElse(""))
        case Left(err) => Left(err.msg)
      }
  }
}
