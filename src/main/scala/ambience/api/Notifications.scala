package ambience
package api

import ambience.arch._
import ambience.module.UserDB.User
import ambience.notify._
import cats.implicits._
import com.alvator.arch._
import com.typesafe.config.Config
import io.circe._
import monix.eval.Task

trait Notifications {
  def notify   (user: User, level: Level, from: Source, message: Message): TELMU
  def notifyAll(users: Set[User], level: Level, from: Source, message: Message): TELMU
}

object Notifications extends Notifications {
  final case class NotificationsConfig(name: String, config: Config)

  /**
    * Available notification protocols, indexed by name.
    */
  lazy val Protocols = NotificationsLoader.Protocols

  /**
   * A protocol missing from Protocols falls back to Nop, so notifications through it are silently
   * discarded. Being lazy, these lookups load Protocols on first use.
   */
  lazy val Email     = Notifications.Protocols.getOrElse("email", Nop)
  lazy val Message   = Notifications.Protocols.getOrElse("message", Nop)

  /**
    * Message levels.
    *
    * Messages are assigned one of these levels to indicate their importance.
    *
    * The levels and their severity, in ascending order, are:
    *
    *  - [[Info]] - information&mdash;class dates, holidays, office hours, etc.
    *    Typically related to events scheduled on the domain.
    *  - [[Warning]] - warnings&mdash;student has late homework, has been absent, etc.
    *    Messages that indicate a "negative" situation that needs to be corrected.
    *  - [[Error]] - errors&mdash;homework delivery failed, incoherent domain data, etc.
    *    Messages that indicate an impediment for Ambience to perform a required action.
    *    These indicate that the situation *must* be corrected for Ambience to continue to function as expected.
    *
    */
  sealed trait Level extends Product with Serializable { def id: String }
  case object Info    extends Level { val id: String = "Info" }
  case object Warning extends Level { val id: String = "Warning" }
  case object Error   extends Level { val id: String = "Error" }

  /** All message levels. */
  val AllLevels: List[Level] = List(Info, Warning, Error)

  /** A map of all levels indexed by id, for looking up the level corresponding to some id. */
  val AllLevelsMap: Map[String, Level] = AllLevels.map(level => level.id -> level).toMap

  /**
    * Obtain the level corresponding to a given level id.
    */
  def getLevel(id: String): Option[Level] = AllLevelsMap.get(id)

  /**
    * Source of a notification.
    *
    * The source indicates the component that has triggered the notification.
    */
  final case class Source(component: String)

  /**
    * Content of a message.
    */
  trait Message {
    def subject: String
    def content: String
  }

  final case class SimpleMessage(subject: String, content: String) extends Message
  final case class JsonMessage(json: Json) extends Message {
    lazy val subject: String = get("subject")
    lazy val content: String = get("content")
    /**
     * A missing or non-string field yields a placeholder such as "<no subject>" instead of failing
     * the notification.
     */
    def get(field: String): String = json.hcursor.downField(field).as[String].toOption.getOrElse(s"<no $field>")
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
    * Notify `message` to `user`.
    *
    * The notification will be sent using one of the available protocols,
    * depending on the notifications configuration of `user`.
    */
  def notify(user: User, level: Level, from: Source, message: Message): TELMU =
    // The user's configuration is read on every call, so a change applies from the next
    // notification.
    getNotifier(user, level, from).flatMap(_.notify(user, level, from, message))

  /**
    * Notify `message` to all `users`.
    *
    * The notifications will be sent using one of the available protocols,
    * depending on the notifications configuration of each user.
    */
  def notifyAll(users: Set[User], level: Level, from: Source, message: Message): TELMU =
    // Users are sorted by name so notifications go out in a fixed order. A user whose notify
    // returns a Left does not stop the others; all Lefts are gathered into one LogMessageList and
    // successes are dropped.
    Task.sequence(users.toList.sortBy(_.name).map(notify(_, level, from, message))).map { replies =>
      val (msgs, _) = replies.separate
      if (msgs.nonEmpty) left[Unit](LogMessage.LogMessageList(msgs)) else RUnit
    }

  /**
    * Build a [[Notifications]] instance of the desired protocol for some user.
    *
    * @param user The user.
    * @param level Level of the message.
    * @param from Source of the notification.
    * @return A [[Notifications]] instance.
    */
  def getNotifier(user: User, level: Level, from: Source): Task[Notifications] = for {
    cfg <- NotificationsHelper.getNotifications(user)
    // Task captures any exception thrown while building, such as the first lazy load of Protocols,
    // as a failed Task.
    ret  <- Task(buildNotifications(cfg))
  } yield ret

  /**
   * Both flags set sends through Email and then Message; neither set drops the notification.
   */
  def buildNotifications(nc: NotificationsConfig1): Notifications = (nc.sendEmail, nc.sendMessage) match {
    case (false, false) => Nop
    case (true,  false) => Email
    case (false, true)  => Message
    case (true,  true)  => new MultiNotifier(List(Email, Message))
  }
}
