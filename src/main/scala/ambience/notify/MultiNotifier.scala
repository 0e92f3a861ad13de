package ambience.notify

import ambience.api.Notifications
import ambience.arch._
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.arch.LogMessage
import monix.eval.Task

/** Notifies through each protocol of the list in turn; a protocol's failure does not stop the next. */
class MultiNotifier(list: List[Notifications]) extends Notifications {
  def notify(user: User, level: Level, from: Source, message: Message): TELMU =
    all(_.notify(user, level, from, message))

  def notifyAll(users: Set[User], level: Level, from: Source, message: Message): TELMU =
    all(_.notifyAll(users, level, from, message))

  private def all(fn: Notifications => TELMU): TELMU =
    Task.sequence(list.map(fn)).map { replies =>
      val (msgs, _) = replies.separate
      if (msgs.nonEmpty) left[Unit](LogMessage.LogMessageList(msgs)) else RUnit
    }
}
