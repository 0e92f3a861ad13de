/*
 * Adds extra session roles to a user from groups found either in an identity provider's user-info
 * JSON or in a remote response's group list, but only when a groups field is configured and the
 * user database allows extended roles. Group names the user already holds as roles are dropped,
 * the rest are resolved into roles through GroupsMatcher, and those roles' privilege ids are
 * turned into privilege names from the database. When configured, the roles are also stored as
 * temporary roles with an expiry.
 */
package ambience.module.impl

import ambience.module.RemoteClientManager.ResponseStructure
import ambience.module.UserDB
import ambience.module.UserDB.{RoleIdName, User}
import ambience.sso.client.{ClientModel, GroupsMatcher, OAuth2CookieClient}
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config
import monix.eval.Task
import scala.concurrent.duration.Duration
import scala.jdk.DurationConverters._

object ExtraGroupsBuilder extends LoggingHelper2 {

  import ClientModel.AuthUserInfo

  /**
   * Lazy, so the registry lookup happens at first use rather than when the object loads.
   */
  lazy val userDB: UserDB = Elixir.get[UserDB]

  lazy val config = Elixir.get[Config]

  lazy val AddTemporaryAuthenticatedRoles: Boolean =
    config.getBoolean("elixir.sso.client.add-authenticated-roles.enabled")

  lazy val AddTemporaryRolesExpiry: Duration =
    config.getDuration("elixir.sso.client.add-authenticated-roles.expire-after").toScala

  /**
   * A missing user passes through as None without checking whether the feature is on.
   */
  def run(optUser: Option[User], ui: AuthUserInfo): Task[Option[User]] =
    optUser match {
      case Some(user) => run(user, ui).map(Some(_))
      case None       => Task.now(None)
    }

  def run(user: User, ui: AuthUserInfo): Task[User] = {
    if (!isEnabled) Task.now(user)
    else
      addGroups(user, filterExtraGroups(user, getGroups(ui)))
  }

  def run(optUser: Option[User], rs: ResponseStructure): Task[Option[User]] = {
    if (!isEnabled) Task.now(optUser)
    else
      optUser match {
        case Some(user) => addGroups(user, filterExtraGroups(user, rs.groups)).map(Some(_))
        case None       => Task.now(None)
      }
  }

  def isEnabled: Boolean =
    OAuth2CookieClient.GroupsField.nonEmpty && userDB.allowExtendedRoles

  // Drops groups the user already holds as a role of the same name
  def filterExtraGroups(user: User, extras: List[String]): List[String] =
    // Names must match exactly, so a user with role admin and extras admin and ops keeps only ops.
    extras.filterNot(e => user.roles.exists(r => r.name == e))

  def addGroups(user: User, groups: List[String]): Task[User] = {
    if (groups.nonEmpty) {
      for {
        ps     <- userDB.getPrivileges().toListL.map(_.map(p => p.id -> p.name).toMap)
        extras <- GroupsMatcher.lookup(groups)
        extraRoles <- Task(extras
          .map(_.toIdName))
        // Runs before the user copy, so a failed store fails the whole Task and no roles are
        // added.
        _ <- storeTemporaryGroups(user, extraRoles)
        ret <- Task {
          // Privilege ids absent from the database map are silently skipped.
          val extraPrivilegeIds = extras.flatMap(_.privilegeIds).flatMap(ps.get)
          log.info(
            s"User ${user.name} has been assigned extra session roles: ${extraRoles.map(_.name)}"
          )
          user.copy(
            roles = user.roles ++ extraRoles,
            privileges = user.privileges ++ extraPrivilegeIds,
          )
        }
      } yield ret
    } else
      Task.now(user)
  }

  def storeTemporaryGroups(user: User, extraRoles: List[RoleIdName]): Task[Unit] =
    if (AddTemporaryAuthenticatedRoles) {
      // Epoch millis, so an expiry of one hour gives now plus 3600000.
      val expiresAt = System.currentTimeMillis + AddTemporaryRolesExpiry.toMillis
      log.info(
        s"User ${user.name} has been assigned extra temporary roles: ${extraRoles.map(_.name)}"
      )
      userDB.setTemporaryRoles(user.id, extraRoles.map(_.id).toSet, expiresAt)
    } else
      Task.unit

  def getGroups(ui: AuthUserInfo) = {
    if (isEnabled) {
      val cursor = ui.json.hcursor
      // A missing field or one that is not a string array yields Nil after a warning.
      cursor.downField(OAuth2CookieClient.GroupsField).as[Array[String]] match {
        case Right(groups) => groups.toList
        case Left(_) =>
          log.warn(s"No string[] groups field ${OAuth2CookieClient.GroupsField} found.")
          Nil
      }
    } else Nil
  }
}
