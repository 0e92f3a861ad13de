/*
 * Bulk route for roles with the workgroup, role-assignment and download endpoints disabled, and no
 * per-user read or write restriction.
 */
package ambience
package users

import codex._
import module.UserDB._

import com.alvator.codex._
import com.alvator.gravity.Gravity._
import monix.eval.Task
import org.mongodb.scala.bson._

import scala.util.Try

class RoleBulkRoute(cltnT: Task[CodexCollection]) extends BulkRoute("roles", cltnT) {
  override def setWorkgroups(user: User): Handler = NotFoundHandler

  override def setRoles(user: User): Handler = NotFoundHandler

  override def download(user: User): Handler = NotFoundHandler

  override def userReadAccessFilter(user: User): CodexFilter = CodexFilter.All

  override def userWriteAccessFilter(user: User): CodexFilter = CodexFilter.All

  /**
   * Strings that are not valid ObjectId hex are skipped, so a set of only invalid ids yields an In
   * filter with no values.
   */
  override def buildIdFilter(ids: Set[String]): CodexFilter =
    CodexFilter.In("_id", ids.flatMap(s => Try(BsonObjectId(s)).toOption).toSet)
}
