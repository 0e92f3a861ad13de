package ambience.notify

import ambience.api.NotificationsConfig1
import ambience.module.UserDB
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task

/** A user's notification choices, kept as JSON in the user setting "notifications". */
object NotificationsHelper extends LoggingHelper2 {

  val SettingKey = "notifications"

  /** Used while a user has made no choice, or the stored one cannot be read: email only. */
  val Default: NotificationsConfig1 = NotificationsConfig1(sendEmail = true, sendMessage = false)

  def userDB: UserDB = Elixir.get[UserDB]

  def getNotifications(user: User): Task[NotificationsConfig1] =
    userDB.getUserSetting(user.id, SettingKey).map {
      case Some(json) =>
        decode[NotificationsConfig1](json).fold(
          err => { log.warn(s"Can't read notifications setting of ${user.name}: $err"); Default },
          identity)
      case None => Default
    }

  def saveNotifications(user: User, nc: NotificationsConfig1): Task[Unit] =
    userDB.putUserSetting(user.id, SettingKey, nc.asJson.noSpaces)
}
