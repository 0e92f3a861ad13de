/*
 * Sends each notification as one mail made from the message's subject and content; level and
 * source are not used. notifyAll runs notify for each user in name order and merges only the
 * failures.
 */
package ambience.notify

import ambience.api.Notifications
import ambience.api.Notifications.NotificationsConfig
import ambience.arch._
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.mail.MailAPI.Mail
import com.alvator.mail.MailSender
import monix.eval.Task

/** The "email" protocol: one mail a user, to the user's address, through the registered MailSender. */
class EmailNotifications(nc: NotificationsConfig) extends Notifications {

  lazy val mailSender: MailSender = Elixir.get[MailSender]

  def notify(user: User, level: Level, from: Source, message: Message): TELMU = Task {
    // A blank address gives a warning and sends nothing.
    if (user.email.trim.isEmpty) left[Unit](LogMessage.Warn(s"No email address for ${user.name}"))
    else mailSender.send(Mail(List(user.email.trim), subject = message.subject, body = message.content)) match {
      case LogMessage.None => RUnit
      case failed          => left[Unit](failed)
    }
  }

  def notifyAll(users: Set[User], level: Level, from: Source, message: Message): TELMU =
    // Sends run one after another, and separate keeps the Left messages: two failures among five
    // users give one list of two.
    Task.sequence(users.toList.sortBy(_.name).map(notify(_, level, from, message))).map { replies =>
      val (msgs, _) = replies.separate
      if (msgs.nonEmpty) left[Unit](LogMessage.LogMessageList(msgs)) else RUnit
    }
}
