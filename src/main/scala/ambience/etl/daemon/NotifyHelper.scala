/*
 * Sends ETL daemon status notifications by building one HTML message naming the daemon and
 * delivering it to users. The message goes to each user with the daemon-notifications privilege,
 * and in production mode it also goes to production managers through the production channel. In
 * production mode, holders of the production-manager privilege are removed from the per-user list.
 * Config and the user database are fetched lazily from the Elixir lookup on first use.
 */
package ambience
package etl
package daemon

// ---------------------------------------------------------------------------------------------------------------------

// 3rd-party
import cats._, implicits._, data._
import monix.eval.Task

// Ambience
import ambience.api.Notifications
import Notifications.SimpleMessage
import ambience.module.ProjectConfig
import ambience.module.UserDB
import ambience.notify.ProductionNotifications
import ambience.module.UserDB.{User, UserIdName}
import ambience.etl.daemon.{Model => M}

// ---------------------------------------------------------------------------------------------------------------------

/** ETL Daemon helper, notifications
  */
object NotifyHelper extends DaemonLogger {
//---------------------------------------------------------------------------------------------------------------------

  import com.alvator.arch.Elixir.{get => the}

  lazy val WebURL: String = the[ProjectConfig].WebURL
  lazy val userDB: UserDB = the[UserDB]

  val NotificationsSource: Notifications.Source = Notifications.Source("Ambience ETL Daemon")

//---------------------------------------------------------------------------------------------------------------------

  def notify (
    level: Notifications.Level,
    daemon: M.Daemon,
    msg: String,
    optEx: Option[Throwable]
  ): Task[Unit] = for {
    message    <- Task {buildMessage (level, daemon, msg, optEx)}
    // Partially applies notifyUser, giving a User => Task[Unit] that is reused for every
    // recipient.
    notifyFN   <- Task {notifyUser (level, message) (_)}
    dnInfoList <- getUserInfoListByPriv ("mod-etl-daemon-notifications")
    pmInfoList <- getUserInfoListForPM ()
    // Drops users who are also production managers. Outside production mode the manager list is
    // empty, so nobody is dropped.
    dnOnlyInfoList <- normaliseDnUserInfoList (dnInfoList, pmInfoList)
    _          <- infoT (s"notifying (${dnOnlyInfoList.size}) daemon-notifications users")
    // Each id is looked up separately, and flatten discards ids that resolve to no user record.
    userList   <- Task.sequence (dnOnlyInfoList.map (u => userDB.getUserById (u.id))).map (_.flatten)
    // Task.sequence sends one after another in list order. A failing send fails the whole Task, so
    // later users and the production-manager step are skipped.
    _          <- Task.sequence (userList.map (notifyFN))
    _          <- notifyProductionManagers (level, message)
  } yield ()

//---------------------------------------------------------------------------------------------------------------------

  def notifyUser (
    level: Notifications.Level,
    message: Notifications.Message
  ) (
    assignee: User
  ): Task[Unit] =
    Notifications.notify (assignee, level, NotificationsSource, message).void

//---------------------------------------------------------------------------------------------------------------------

  def notifyProductionManagers (
    level: Notifications.Level,
    message: Notifications.Message
  ): Task[Unit] =
    if (ProductionNotifications.ProductionMode)
      infoT ("notifying Production Managers").flatMap (_ =>
        ProductionNotifications.send (level, NotificationsSource, message))
    else
      Task.unit

//---------------------------------------------------------------------------------------------------------------------

  def buildMessage (
    level: Notifications.Level,
    daemon: M.Daemon,
    msg: String,
    optEx: Option[Throwable]
  ): Notifications.Message = {
    // For example, a level id of warn and daemon id d1 give the subject [warn] d1.
    val subject = s"[${level.id}] ${daemon._id}"
    val link = WebURL + "/etl-daemon/index.html"
    val msgBody = s"ETL Daemon '${daemon._id}' $msg"
    // The exception is rendered by its toString inside a div. With no exception the section is
    // empty.
    val errBody = optEx map { e => s"<div>$e</div>" } getOrElse ""
    val body = s"<div><div>$msgBody</div>$errBody<div><a href='$link'>ETL Daemon Module</a></div></div>"
    SimpleMessage (subject, body)
  }

//---------------------------------------------------------------------------------------------------------------------

  def normaliseDnUserInfoList (
    dnUsers: List[UserDB.UserIdName], pmUserInfoList: List[UserDB.UserIdName]
  ): Task[List[UserDB.UserIdName]] = Task {
    val pmIds = pmUserInfoList map (_.id)
    // For example, daemon ids 1, 2, 3 with manager ids 2 leave 1 and 3.
    dnUsers filterNot (u => pmIds contains u.id)
  }

  def getUserInfoListForPM (): Task[List[UserIdName]] = {
    if (! ProductionNotifications.ProductionMode)
      Task (Nil)
    else
      getUserInfoListByPriv("mod-production-manager")
  }

  def getUserInfoListByPriv (priv: String): Task[List[UserIdName]] =
    // A privilege not found in the database yields Nil rather than a failure. Otherwise its users
    // are collected into a list.
    OptionT (userDB.getPrivilege (priv)).
      flatMap (p => OptionT (userDB.getUsersWithPrivilege (p).toListL.map (l => Some (l))).map (list => list)).
      value.map {
        case Some (l) => l
        case None => Nil
      }

//---------------------------------------------------------------------------------------------------------------------
}

// ---------------------------------------------------------------------------------------------------------------------
