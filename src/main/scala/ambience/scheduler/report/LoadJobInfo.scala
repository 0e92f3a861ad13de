package ambience.scheduler
package report

import ambience.module.UserDB.User
import com.alvator.codex.{CodexFilter, CodexFindOptions}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/**
 * The queued report jobs of a trigger (newest first, without the report bytes), as written by
 * ReportUtils. Only the user's own jobs unless the user holds mod-scheduler-admin.
 */
object LoadJobInfo {
  def apply(user: User, triggerId: String): Task[Json] = {
    import CodexFilter._
    val byTrigger = Eq("request.renderDetails.triggerId", BsonString(triggerId))
    val filter =
      if (user.privileges.contains("mod-scheduler-admin")) byTrigger
      else And(byTrigger, Eq("request.user", BsonString(user.id)))
    val options = CodexFindOptions(
      projection = Some(CodexFindOptions.Discard("result.bytes")),
      sort = Some(CodexFindOptions.Descending("_id")),
      limit = Some(SchedulerModule.SUMMARY_COUNT))
    for {
      cltn <- Collections.jobQueueCltnT
      docs <- cltn.findO(filter, options).toListL
    } yield Json.fromValues(docs.map(d => SchedulerModule.bsonToJsonObj(d.toBsonDocument)))
  }
}
