package ambience.notify

import ambience.api.Notifications
import ambience.api.Notifications.NotificationsConfig
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.util.ConfigUtil
import com.typesafe.config.Config

import scala.util.{Failure, Success, Try}

/**
 * The notification protocols of the config section `ambience.notifications`: each entry `<name> { class = ... }`
 * names a class with one public constructor taking a NotificationsConfig (the entry's name and section), or an
 * object. An entry that fails to load is logged and left out.
 */
object NotificationsLoader extends LoggingHelper2 {

  val ConfigPath = "ambience.notifications"

  lazy val Protocols: Map[String, Notifications] = load(Elixir.get[Config])

  def load(config: Config): Map[String, Notifications] = {
    val loader = Thread.currentThread.getContextClassLoader
    val protocols = ConfigUtil.getConfigMap(config, ConfigPath).flatMap { case (name, cfg) =>
      newInstance(loader, NotificationsConfig(name, cfg)).map(name -> _)
    }
    log.info(s"Notification protocols: ${protocols.keys.toList.sorted.mkString(", ")}")
    protocols
  }

  def newInstance(loader: ClassLoader, nc: NotificationsConfig): Option[Notifications] =
    Try {
      val name = nc.config.getString("class")
      Try(Class.forName(name + "$", true, loader).getField("MODULE$").get(null)).getOrElse {
        val cls = Class.forName(name, true, loader)
        val ctors = cls.getConstructors
        if (ctors.length != 1) throw new IllegalArgumentException(s"${cls.getName} needs exactly one public constructor")
        ctors(0).newInstance(nc)
      }
    } match {
      case Success(n: Notifications) => Some(n)
      case Success(other) =>
        log.error(s"Notification protocol ${nc.name}: $other is not a Notifications")
        None
      case Failure(err) =>
        log.error(s"Can't load notification protocol ${nc.name}: $err")
        None
    }
}
