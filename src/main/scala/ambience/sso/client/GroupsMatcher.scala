/*
 * Maps group keys to enabled user roles through a matcher object named by the OAuth2CookieClient
 * GroupsMatcher setting. The companion forwards every lookup to that lazily loaded instance. An
 * empty setting, or a failed load, gives NoGroupsMatcher, which returns no roles.
 */
package ambience
package sso
package client

import scala.util.{Failure, Success, Try}
import com.alvator.arch.Elixir
import module.UserDB
import module.UserDB.Role
import com.alvator.arch.LoggingHelper2
import monix.eval.Task

trait GroupsMatcher {
  def lookup(keys: List[String]): Task[List[Role]]
}

object GroupsMatcher extends GroupsMatcher with LoggingHelper2 {

  /**
   * Resolved once, on first access; a load error is logged and falls back to NoGroupsMatcher
   * instead of failing lookups.
   */
  lazy val instance: GroupsMatcher = newInstance() getOrElse NoGroupsMatcher

  def lookup(keys: List[String]): Task[List[Role]] = instance.lookup(keys)

  // Loads the matcher object named by the GroupsMatcher setting via reflection
  private def newInstance(): Option[GroupsMatcher] = {
    val loader   = Thread.currentThread.getContextClassLoader
    val gmatcher = OAuth2CookieClient.GroupsMatcher

    if (gmatcher.isEmpty) Some(NoGroupsMatcher) else
    Try {
      // A Scala object compiles to a class with a trailing "$" whose static MODULE$ field holds
      // the singleton, so the setting must name an object.
      Class.forName(gmatcher + "$", true, loader).getField("MODULE$").get(null)
    } match {
      case Success(m: GroupsMatcher) =>
        Some(m)

      case Success(other) =>
        log.error(s"Can't load groups matcher: $gmatcher, got $other")
        None

      case Failure(err) =>
        log.error(s"Can't load groups matcher: $gmatcher: $err")
        None
    }
  }
}

object NoGroupsMatcher extends GroupsMatcher {
  def lookup(keys: List[String]): Task[List[Role]] = Task.now(Nil)
}

object DefaultGroupsNameMatcher extends GroupsMatcher {
  lazy val userDB = Elixir.get[UserDB]

    // Looks keys up one at a time, keeping input order and dropping missing or disabled roles: for
    // keys a, b, c with b absent, the result is the roles of a and c.
    def lookup(keys: List[String]): Task[List[Role]] = keys match {
      case Nil =>
        Task.now(Nil)

      case head::tail =>
        lookupByName(head) flatMap {
          case Some(r) => lookup(tail).map(r :: _)
          case None    => lookup(tail)
        }
    }

  def lookupByName(key: String): Task[Option[Role]] =
    userDB.getRoleByName(key).map(_.filter(_.enabled))
}

object DefaultGroupsIdMatcher extends GroupsMatcher {
  lazy val userDB = Elixir.get[UserDB]

  def lookup(keys: List[String]): Task[List[Role]] = keys match {
    case Nil =>
      Task.now(Nil)

    case head::tail =>
      lookupById(head) flatMap {
        case Some(r) => lookup(tail).map(r :: _)
        case None    => lookup(tail)
      }
  }

  def lookupById(key: String): Task[Option[Role]] =
    userDB.getRoleById(key).map(_.filter(_.enabled))
}
