package ambience.api

import ambience.module.UserDB.User
import monix.eval.Task

/** The in-app message store, an optional service: CoreRoute's message-count answers 0 without one. */
trait Messages {
  def unreadCount(user: User): Task[Long]
}
