/*
 * Renames one record by id, limited to records the requesting user owns, and reports success only
 * when exactly one record matched.
 */
package ambience
package reportportal

import com.alvator.codex._
import com.alvator.gravity.{Gravity, GravityResponse}
import org.mongodb.scala.bson.BsonString
import monix.eval.Task

import module.UserDB.User

object RenameResult {
  final case class Info(id: String, newName: String)

  def apply(user: User, r: Info): Task[GravityResponse] = {
    val withId    = CodexFilter.Eq("_id", BsonString(r.id))
    val withOwner = CodexFilter.Eq("owner", BsonString(user.id))
    val filter    = CodexFilter.And(withId, withOwner)
    val update    = CodexUpdate.Set("filename", BsonString(r.newName))

    for {
      cltn     <- Collections.ReportPortal
      reply    <- cltn.updateOneT(filter, update)
      response <- Task.now(buildResponse(reply))
    } yield response
  }

  def buildResponse(reply: CodexDB.UpdateResult): GravityResponse = {
    // A record with that id but another owner matches nothing, so the caller gets NotFound.
    if (reply.matchedCount == 1) Gravity.OkResponse()
    else Gravity.NotFoundResponse()
  }
}
