/*
 * Both methods return TRUnit whatever the users or message, and send nothing.
 */
package ambience.notify

import ambience.api.Notifications
import ambience.arch._
import ambience.module.UserDB.User

/** The protocol that discards every notification. */
object Nop extends Notifications {
  def notify(user: User, level: Level, from: Source, message: Message): TELMU = TRUnit
  def notifyAll(users: Set[User], level: Level, from: Source, message: Message): TELMU = TRUnit
}
