/*
 * Writes audit records for daemon actions, using the current user from UserHelper.getUser and
 * tagging each with the daemon's system id. Both user-less variants skip auditing when there is no
 * user: sendT hands back a Task, while send starts the lookup on the global scheduler and returns
 * at once.
 */
package ambience.etl.daemon

import ambience.SystemScheduler.global
import ambience.etl.daemon.DaemonConfig.*
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditMessage, Component}
import com.alvator.arch.Elixir.get
import monix.eval.Task

object AuditHelper:
  lazy val auditAppender: AuditAppender = get[AuditAppender]

  lazy val AuditComponent: Component = Component("etl-daemon", "main")

  def sendT(
             success: Boolean,
             obj: String,
             verb: String,
             info: Option[String]): Task[Unit] =
    UserHelper.getUser.map {
      case Some(user) => send(user, success, obj, verb, info)
      case _ => }
    .map(_ => ())

  // Audits as the current user, if there is one, without waiting for the result
  def send(
            success: Boolean,
            obj: String,
            verb: String,
            info: Option[String]): Unit =
    UserHelper.getUser map {
      case Some(user) => send(user, success, obj, verb, info)
      case _ => } runAsyncAndForget(global)

  def send(
            user: User,
            success: Boolean,
            obj: String,
            verb: String,
            info: Option[String]): Unit =
    // The object is prefixed with the system id, so obj "job1" under systemId "s1" is recorded as
    // "[s1] job1".
    val action = Action(success, s"[$systemId] $obj", verb, info)
    auditAppender.append(AuditMessage(user.name, AuditComponent, action))
