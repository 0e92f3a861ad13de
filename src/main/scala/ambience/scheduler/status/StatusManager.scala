package ambience.scheduler
package status

import ambience.api.Jobs
import ambience.api.Jobs.JobId
import ambience.module.UserDB.User
import ambience.scheduler.StatusModel.TriggerInfo
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexFilter, CodexFindOptions}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonNumber, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The status page: the latest ETL jobs started by triggers (ETLJobs records carrying triggerName),
 * newest first, at most ambience.scheduler.summaryCount; and the logs of one such job.
 */
class StatusManager(module: SchedulerModule) {

  def loadStatus(user: User): Task[List[TriggerInfo]] = {
    val options = CodexFindOptions(
      projection = Some(CodexFindOptions.Discard("logs", "results")),
      sort = Some(CodexFindOptions.Descending("started")),
      limit = Some(SchedulerModule.SUMMARY_COUNT))
    for {
      cltn <- Collections.etlJobsCltnT
      docs <- cltn.findO(CodexFilter.Exists("triggerName"), options).toListL
    } yield docs.map(toInfo)
  }

  /** Null for a job not started by a trigger, or one of another user's unless the user holds mod-scheduler-admin. */
  def loadLogs(user: User, id: String): Task[Json] = {
    val byOwner =
      if (user.privileges.contains("mod-scheduler-admin")) CodexFilter.All else CodexFilter.Eq("ownerId", BsonString(user.id))
    for {
      cltn  <- Collections.etlJobsCltnT
      found <- cltn.findO(CodexFilter.And(CodexFilter.Eq("_id", BsonString(id)), CodexFilter.Exists("triggerName"), byOwner)).firstOptionL
      logs  <- if (found.isEmpty) Task.now(Json.Null)
               else Elixir.get[Jobs].getLogs(JobId(id), 0, None).map(d => SchedulerModule.bsonToJsonObj(d.toBsonDocument))
    } yield logs
  }

  private def toInfo(doc: Document): TriggerInfo = {
    def str(key: String) = doc.get[BsonString](key).map(_.getValue).getOrElse("")
    def time(key: String) = doc.get[BsonDateTime](key).map(_.getValue)
    TriggerInfo(
      _id = str("_id"),
      triggerName = str("triggerName"),
      owner = str("owner"),
      recordCount = doc.get[BsonNumber]("recordCount").map(_.intValue).getOrElse(0),
      status = str("status"),
      stopped = time("stopped"),
      started = time("started"))
  }
}
