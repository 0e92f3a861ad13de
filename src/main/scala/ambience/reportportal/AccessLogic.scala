package ambience
package reportportal

import com.alvator.codex._
import org.mongodb.scala.bson._

/** Uses codex query logic to determine access for resources. */
object AccessLogic {
  import ambience.module.UserDB._

  // Find records for which the user is the owner.
  def ownedFilter(user: User): CodexFilter =
    CodexFilter.Eq("owner", BsonString(user.id))

  /*
   * Find records for which the user is not the owner but the user or any of their
   * (enabled) roles are in the access list.
   */
  def sharedFilter(user: User): CodexFilter = {
    // Disabled roles grant nothing. The user's own id is always a candidate, so direct shares
    // still match when the user has no enabled roles.
    val choices = user.roles.filter(_.enabled).map(_.id).map(rId => s"role:$rId") + s"user:${user.id}" map (BsonString(_))
    // Excluding the owner keeps these results disjoint from ownedFilter.
    CodexFilter.And(
      CodexFilter.In("access.list", choices),
      CodexFilter.Ne("owner", BsonString(user.id))
    )
  }
}
