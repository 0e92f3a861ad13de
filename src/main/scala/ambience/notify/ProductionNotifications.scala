package ambience.notify

import ambience.api.Notifications
import ambience.module.UserDB
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.eval.Task

/**
 * Notices for the production managers, the holders of privilege "mod-production-manager", each through the
 * protocols of their own choice. They go out only in production mode (ambience.runMode other than "development").
 */
object ProductionNotifications extends LoggingHelper2 {

  val Privilege = "mod-production-manager"

  /** The rule of ProjectConfig.ProductionMode. */
  lazy val ProductionMode: Boolean = Elixir.get[Config].getString("ambience.runMode").toLowerCase != "development"

  def userDB: UserDB = Elixir.get[UserDB]

  /** A manager who cannot be notified is logged; the others are notified all the same. */
  def send(level: Notifications.Level, from: Notifications.Source, msg: Notifications.Message): Task[Unit] =
    if (!ProductionMode) Task(log.debug(s"Not in production mode, production notification dropped: ${msg.subject}"))
    else for {
      managers <- userDB.getPrivilege(Privilege).flatMap {
        case Some(p) => userDB.getUsersWithPrivilege(p).mapEval(u => userDB.getUserById(u.id)).toListL
        case None    => Task.now(Nil)
      }
      enabled = managers.flatMap(UserDB.filterEnabled(_)).toSet
      reply   <- Notifications.notifyAll(enabled, level, from, msg)
    } yield reply.left.foreach(lm => log.warn(s"Production notification '${msg.subject}': ${lm.msg}"))
}
