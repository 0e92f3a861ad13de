/*
 * Finds the daemon's user from the user id in system settings, and lists enabled users as a JSON
 * array of id and name objects.
 */
package ambience.etl.daemon

import ambience.arch.TELM
import ambience.etl.daemon.sys.settings.SystemSettings
import ambience.module.UserDB
import ambience.module.UserDB.User
import cats.data.OptionT
import com.alvator.arch.{Elixir, LogMessage}
import io.circe.Json
import monix.eval.Task

object UserHelper extends DaemonLogger {

  lazy val userDB: UserDB = Elixir.get[UserDB]

  def getUser: Task[Option[User]] =
    OptionT(SystemSettings.getDaemonUserId()).flatMap { id =>
      OptionT(userDB.getUserById(id)).map { u =>
        u
      }
    }.value.map {
      // None comes from a missing id in settings or from no user matching it; both cases log the
      // same error.
      case Some(u) => Some(u)
      case None    => error(s"No Daemon User found check System Settings");None
    }

  def fetchUsers: TELM[Json] = userDB.getUserIdNames().filter(_.enabled).map { idn =>
    Json.fromFields(
      List(
        "id" -> Json.fromString(idn.id),
        "name" -> Json.fromString(idn.name)
      )
    )
  }.toListL.map { all => Right(Json.fromValues(all)) }.onErrorRecover {
    // Only Exceptions become a Left with their message; other throwables still fail the task.
    case err: Exception => Left(LogMessage.Error(err.getMessage))
  }

}
