/*
 * Finds the caller's own Report Portal document by id and turns its stored access entries into
 * named user and role Access values. The user and role id-to-name maps are built before the query
 * runs. Each framework access entry is looked up in the map for its kind, and entries whose id is
 * not in that map are dropped. None comes back when no document has both this id and this owner.
 */
package ambience.reportportal

import ambience.framework as FW
import ambience.module.UserDB.User as UserDB_User
import ambience.reportportal.Collections.{ReportPortal as ReportPortalCltn, userDB as userDBCltn}
import com.alvator.codex.{CodexFilter as Filter, CodexFindOptions as FindOptions}
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonString, Document}

/**
 *  Obtain accesses associated with a Report Portal.
 */
object GetAccess:

  def apply(user: UserDB_User, id: String): Task[Option[List[Access]]] =
    val filter = Filter.And(Filter.Eq("_id", BsonString(id)), Filter.Eq("owner", BsonString(user.id)))
    // Only the access field is projected, and it is the only part buildResult reads.
    val options = FindOptions.projections(FindOptions.Retain("access"))

    for
      cltn    <- ReportPortalCltn
      userMap <- buildUserMap()
      roleMap <- buildRoleMap()
      results <- cltn.findO(filter, options).firstOptionL.map(_.map(buildResult(userMap, roleMap)))
    yield results

  def buildUserMap(): Task[Map[String, User]] =
    userDBCltn.getUserIdNames()
      .map { u => u.id -> User(u.id, u.name) }
      .toListL
      .map(_.toMap)

  def buildRoleMap(): Task[Map[String, Role]] =
    userDBCltn.getRoleIdNames()
      .map { u => u.id -> Role(u.id, u.name) }
      .toListL
      .map(_.toMap)

  def buildResult(userMap: Map[String, User], roleMap: Map[String, Role])(doc: Document): List[Access] =
    val access = FW.Access.read(doc)
    access.list.flatMap(convertToRPAccess(userMap, roleMap))

  def convertToRPAccess(userMap: Map[String, User], roleMap: Map[String, Role])(a: FW.Access): Option[Access] =
    a match
      case u: FW.UserAccess => userMap.get(u.id).map(_.asAccess)
      case r: FW.RoleAccess => roleMap.get(r.id).map(_.asAccess)
