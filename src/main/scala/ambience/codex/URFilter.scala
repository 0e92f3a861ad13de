/*
 * Builds a user's access filter: a record matches if the user owns it or if any of the user's
 * roles appears in its access roles.
 */
package ambience.codex

import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFilter.{Eq, In}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object URFilter {

  @deprecated(since = "8.1.0")
  def getAccessFilter(user: User): Task[CodexFilter] =
    accessFilterT(user)

  def accessFilterT(user: User): Task[CodexFilter] =
    Task.now(accessFilter(user))

  def accessFilter(user: User): CodexFilter =
    // Disabled roles are dropped first; with none enabled, only ownership can match.
    getAccessFilter(user.id, user.roles.filter(_.enabled).map(_.id))

  def getAccessFilter(uid: String, rids: Set[String]): CodexFilter = {
    val owner = Eq("owner", BsonString(uid))
    val roles = In("access.roles", rids.map(BsonString(_)))
    CodexFilter.Or(Seq(owner, roles))
  }

}
