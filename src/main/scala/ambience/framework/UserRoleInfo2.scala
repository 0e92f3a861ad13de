/*
 * Reads user, role and privilege id/name listings from a UserDB and turns them into lookup maps.
 * load runs the user query, then the role query, keying each map by a wrapped id; the IdNameMap
 * builders index names both ways. The UserDB is resolved lazily on first use.
 */
package ambience.framework

import ambience.framework.IdNameMap.Id
import ambience.module.UserDB
import com.alvator.arch.Elixir
import monix.eval.Task
import monix.execution.Scheduler

object UserRoleInfo2 {

  final case class UserId(value: String) extends AnyVal
  final case class RoleId(value: String) extends AnyVal
  final case class Info(users: Map[UserId, UserDB.UserIdName], roles: Map[RoleId, UserDB.RoleIdName])

  implicit lazy val scheduler: Scheduler = Scheduler.global
  lazy val userDB: UserDB = Elixir.get[UserDB]

  /**
   * The for-comprehension chains the two Tasks, so roles load only after users finish.
   */
  def load(): Task[Info] =
    for {
      userInfo <- loadUsers(userDB)
      roleInfo <- loadRoles(userDB)
    } yield Info(userInfo, roleInfo)

  def loadUsers(userDB: UserDB): Task[Map[UserId, UserDB.UserIdName]] =
    // If the listing repeats an id, toMap keeps its last entry.
    userDB.getUserIdNames().toListL.map(_.map(idn => UserId(idn.id) -> idn).toMap)

  def loadRoles(userDB: UserDB): Task[Map[RoleId, UserDB.RoleIdName]] =
     userDB.getRoleIdNames().toListL.map(_.map(idn => RoleId(idn.id) -> idn).toMap)

  def isValid(userId: UserId): Task[Boolean] =
    userDB.hasUserId(userId.value)

  def getUserIdNameMap(userDB: UserDB): Task[IdNameMap] =
    userDB.getUserIdNames().toListL.map{
      list =>
        val idToName = list.map(item => Id(item.id) -> IdNameMap.Name(item.name)).toMap
        // Ids sharing a name collapse: if ids a and b are both named X, nameToId keeps only one of
        // them.
        val nameToId = idToName.map(_.swap)
        new IdNameMap(idToName, nameToId)
    }

  def getRoleIdNameMap(userDB: UserDB): Task[IdNameMap] =
    userDB.getRoleIdNames().toListL.map{
      list =>
        val idToName = list.map(item => Id(item.id) -> IdNameMap.Name(item.name)).toMap
        val nameToId = idToName.map(_.swap)
        new IdNameMap(idToName, nameToId)
    }

  def getPrivilegeIdNameMap(userDB: UserDB): Task[IdNameMap] =
    userDB.getPrivileges().toListL.map{
      list =>
        val idToName = list.map(item => Id(item.id) -> IdNameMap.Name(item.name)).toMap
        val nameToId = idToName.map(_.swap)
        new IdNameMap(idToName, nameToId)
    }
}
