/*
 * Forwards every UserDB member defined here unchanged to the wrapped base instance. It returns
 * base's Task or Observable as is, adding no state, caching or error handling. The class is not
 * final, so a subclass can override selected calls while the rest still reach base.
 */
package ambience
package module

import monix.eval.Task
import monix.reactive.Observable

/**
 * Each wrapper holds exactly one base and delegates to it alone.
 */
class WrappedUserDB(base: UserDB) extends UserDB
{
  def getUserCount(): Task[Long] = base.getUserCount()

  def hasUserId(id: String): Task[Boolean] = base.hasUserId(id)

  /**
   * The returned monix Task is lazy, so base's lookup runs only when the caller executes the Task.
   */
  def getUserByName(name: String): Task[Option[UserDB.User]] =
    base.getUserByName(name)

  def getUserById(id: String): Task[Option[UserDB.User]] =
    base.getUserById(id)

  def addUser(name: String,
              privileges: Set[UserDB.Privilege],
              password: String): Task[String] =
    base.addUser(name, privileges, password)

  def getUserIdNames(): Observable[UserDB.UserIdName] =
    base.getUserIdNames()

  def getPrivileges(): Observable[UserDB.Privilege] =
    base.getPrivileges()

  def getRoles(): Observable[UserDB.Role] = base.getRoles()

  def getRoleIdNames(): Observable[UserDB.RoleIdName] = base.getRoleIdNames()

  def getPrivilege(name: String): Task[Option[UserDB.Privilege]] =
    base.getPrivilege(name)

  def getRoleById(id: String): Task[Option[UserDB.Role]] = base.getRoleById(id)

  def getRoleByName(name: String): Task[Option[UserDB.Role]] =
    base.getRoleByName(name)

  def getUsersWithRole(r: UserDB.Role): Observable[UserDB.UserIdName] =
    base.getUsersWithRole(r)

  def getUsersWithPrivilege(p: UserDB.Privilege): Observable[UserDB.UserIdName] =
    base.getUsersWithPrivilege(p)

  /**
   * Settings are addressed by the pair of user id and key; the three setting calls pass both
   * through untouched.
   */
  def getUserSetting(id: String, key: String): Task[Option[String]] =
    base.getUserSetting(id, key)
  def putUserSetting(id: String, key: String, value: String): Task[Unit] =
    base.putUserSetting(id, key, value)
  def removeUserSetting(id: String, key: String): Task[Unit] =
    base.removeUserSetting(id, key)

  def addPrivilege(name: String, desc: String): Task[UserDB.Privilege] =
    base.addPrivilege(name, desc)

  def setUserEmail(name: String, email: String): Task[Unit] =
    base.setUserEmail(name, email)

  /**
   * Passes the privilege set as given; whether it replaces or merges existing privileges is up to
   * base.
   */
  def setUserPrivileges(userId: String, privileges: Set[UserDB.Privilege]): Task[Unit] =
    base.setUserPrivileges(userId, privileges)

  def addAuthenticatedUser(name: String, roles: List[String]): Task[Either[String, UserDB.User]] =
    base.addAuthenticatedUser(name, roles)

  /**
   * A def, not a val, so base is consulted on every access rather than once.
   */
  def allowExtendedRoles: Boolean =
    base.allowExtendedRoles

  /**
   * expiresAt is forwarded without conversion, so its unit and clock are whatever base expects.
   */
  def setTemporaryRoles(userId: String, roleIds: Set[String], expiresAt: Long): Task[Unit] =
    base.setTemporaryRoles(userId, roleIds, expiresAt)
}
