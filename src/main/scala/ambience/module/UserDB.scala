/*
 * Declares an abstract user and role store, with single lookups returned as monix Task values
 * (often wrapped in Option) and listings streamed as Observable values. The companion holds
 * immutable records for users, roles and privileges, slim id-name views of them, and filterEnabled
 * overloads that drop a disabled user at each level of wrapping.
 */
package ambience.module

import monix.eval.Task
import monix.reactive.Observable

trait UserDB {
  import UserDB._

  def getUserCount(): Task[Long]

  def hasUserId(id: String): Task[Boolean]

  def getUserByName(name: String): Task[Option[User]]

  def getUserById(id: String): Task[Option[User]]

  def addUser(name: String, privileges: Set[Privilege], password: String): Task[String]

  def getUserIdNames(): Observable[UserIdName]

  def getPrivileges(): Observable[Privilege]

  def getRoles(): Observable[Role]

  def getRoleIdNames(): Observable[RoleIdName]

  def getPrivilege(name: String): Task[Option[Privilege]]

  def getRoleById(id: String): Task[Option[Role]]

  def getRoleByName(name: String): Task[Option[Role]]

  def getUsersWithRole(r: Role): Observable[UserIdName]

  def getUsersWithPrivilege(p: Privilege): Observable[UserIdName]

  def getUserSetting(id: String, key: String): Task[Option[String]]
  def putUserSetting(id: String, key: String, value: String): Task[Unit]
  def removeUserSetting(id: String, key: String): Task[Unit]

  def addPrivilege(name: String, desc: String): Task[Privilege]

  def setUserEmail(name: String, email: String): Task[Unit]

  def setUserPrivileges(userId: String, privileges: Set[Privilege]): Task[Unit]

  def addAuthenticatedUser(name: String, roles: List[String]): Task[Either[String, User]]

  def allowExtendedRoles: Boolean
  def setTemporaryRoles(userId: String, roleIds: Set[String], expiresAt: Long): Task[Unit]
}

object UserDB {
  /**
   * A user points to roles by RoleIdName but to privileges only by plain strings, so full Role or
   * Privilege records need separate lookups.
   */
  final case class User(
      id: String
    , name: String
    , email: String
    , roles: Set[RoleIdName]
    , privileges: Set[String]
    , enabled: Boolean
  ) {
    /**
     * Carries the enabled flag along, so a disabled user stays marked as disabled in id-name
     * listings.
     */
    def toIdName: UserDB.UserIdName = UserIdName(id, name, enabled)
  }

  final case class Role(
      id: String
    , name: String
    , description: String
    , privilegeIds: Set[String]
    , enabled: Boolean
  ) {
    def toIdName: UserDB.RoleIdName = RoleIdName(id, name, enabled)
  }

  final case class Privilege(id: String, name: String, description: String)

  final case class UserIdName(id: String, name: String, enabled: Boolean)

  final case class RoleIdName(id: String, name: String, enabled: Boolean)

  def filterEnabled(user: User): Option[User] = if (user.enabled) Some(user) else None

  /**
   * Delegates to the User overload through flatMap, so None stays None and a disabled user also
   * becomes None.
   */
  def filterEnabled(optUser: Option[User]): Option[User] = optUser.flatMap(filterEnabled)

  /**
   * Applies the same rule once the Task succeeds; a failed Task stays failed because map only
   * touches a successful result.
   */
  def filterEnabled(tUser: Task[Option[User]]): Task[Option[User]] = tUser.map {
    case Some(user) if user.enabled => Some(user)
    case _ => None
  }
}
