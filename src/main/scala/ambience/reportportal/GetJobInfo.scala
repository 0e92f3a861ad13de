/*
 * Fetches one job-queue entry as extended JSON, matching only if both the `_id` and `request.user`
 * equal the given job id and user id. The stored report bytes are projected away, and a string
 * status is rewritten through `FixStatus` before conversion. No matching document gives None.
 */
package ambience.reportportal

import ambience.module.UserDB.User
import ambience.util.ONConverter
import cats.data.OptionT
import cats.implicits._
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.codex.CodexFindOptions
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString

object GetJobInfo {

  def apply(user: User, jobId: String): Task[Option[Json]] = {
    val byUser = Eq("request.user", BsonString(user.id))
    val withId = Eq("_id", BsonString(jobId))
    val filter = And(byUser, withId)
    // leave the report bytes out of the fetched document
    val options = CodexFindOptions.projections(CodexFindOptions.Discard("result.bytes"))

    val result =
      for {
        // `.some` lifts the collection into Option so it fits the OptionT chain; this step never
        // produces None itself.
        collection <- OptionT(Collections.JobQueue.map      (_.some))
        document   <- OptionT(collection.findO(filter, options).firstOptionL)
      } yield ONConverter.bsonToExtendedJson(fixStatus(document))

    result.value
  }

  /**
   * A document without a string status is returned unchanged.
   */
  def fixStatus(doc: Document): Document =
    doc.get[BsonString]("status") match {
      case Some(bs: BsonString) => doc.updated("status" -> FixStatus(bs.getValue))
      case _                    => doc
    }
}
