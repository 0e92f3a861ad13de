/*
 * Selects, by file extension, the configured actions a user may see for a path. Entries under
 * repository.special-actions are parsed once, on first use of SpecialActionMap, and entries that
 * fail to parse are dropped.
 */
package ambience
package repository

import module._
import com.alvator.arch._
import com.typesafe.config.Config

import com.alvator.arch.Elixir._
import scala.jdk.CollectionConverters._
import scala.util.Try

object SpecialActions extends LoggingHelper2 {
  final case class Extension(value: String) extends AnyVal
  final case class SpecialAction(id: String, write: Boolean, label: String, url: String, privilege: String)

  lazy val SpecialActionMap = buildFromConfig()

  def apply(user: UserDB.User, path: Path): List[SpecialAction] = {
    // Adding the user name and "*" lets through both actions restricted to that user and actions
    // with the default privilege "*".
    val privileges = user.privileges + user.name + "*"
    // A path with no extension, or one not configured, gives Nil.
    val allActions = path.extension.flatMap(ext => SpecialActionMap.get(Extension(ext))).getOrElse(Nil)
    allActions.filter(a => privileges.contains(a.privilege))
  }

  def buildFromConfig(): Map[Extension, List[SpecialAction]] = {
    val config         = get[ProjectConfig]
    val specialActions = config.pc.getConfig("repository.special-actions")
    config.pc
      .getObject("repository.special-actions")
      .keySet()
      .asScala
      .map { key =>
        val extension = Extension(key)
        val pair = extension -> buildSpecialActions(
          specialActions.getConfigList(key).asScala.toList
        )
        log.info(pair.toString)
        pair
      }
      .toMap
  }

  def buildSpecialActions(cfg: List[Config]): List[SpecialAction] = cfg.flatMap(buildSpecialAction)

  def buildSpecialAction(cfg: Config): Option[SpecialAction] = {
    // A missing id or privilege gets a default, but a missing or ill-typed write, label or url
    // yields None.
    val id        = Try(cfg.getString("id")).getOrElse("")
    val privilege = Try(cfg.getString("privilege")).getOrElse("*")
    Try(
      SpecialAction(
        id = id,
        write = cfg.getBoolean("write"),
        label = cfg.getString("label"),
        url = cfg.getString("url"),
        privilege = privilege
      )
    ).toOption
  }
}
