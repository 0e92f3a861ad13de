package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.etl.PrivilegeHelper
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64}
import org.mongodb.scala.model.Filters
import com.alvator.arch.LogMessage.{Info => LogInfo}
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task

object CleanHelper {

  def hasModLifecycle(cxt: Context): Task[Boolean] =
    // True only when the privilege lookup yields a value.
    PrivilegeHelper.withPrivilege(cxt, "mod-lifecycle") map (_.isDefined)

  /**
    * Cleans the given collection by removing any records with a timestampField date older than elapsedMs + any additional filters.
    *
    * @param cxt Context
    * @param cltn MongoDB collection
    * @param timestampField Field with a BsonDateTime to measure the elapsedMs
    * @param elapsedMs milliseconds before now() to delete
    * @param filters Additional filters to apply when deleting records.
    * @return ETL record with the deleted count and the elapsed time
    */
  def clean(cxt: Context, cltn: RichMongoCollection, timestampField: String,
            elapsedMs: Long, filters: List[Bson] = Nil): Task[ETLRecord] = {
    val start = System.currentTimeMillis()

    // Cutoff is start minus elapsedMs, and Lt is strict: with start 100000000 and elapsedMs
    // 86400000, a record stamped before 13600000 is deleted but one stamped exactly 13600000 is
    // kept.
    val baseFilter = Filters.lt(timestampField, BsonDateTime(start - elapsedMs))
    // Extra filters are ANDed with the cutoff, so they can only narrow the deletion, never widen
    // it.
    val filter     = if (filters.isEmpty) baseFilter else Filters.and((baseFilter :: filters): _*)

    for {
      reply   <- cltn.deleteManyT(filter)
      // Wrapped in Task so the clock is read only after the delete completes.
      elapsed <- Task(System.currentTimeMillis - start)
      _       <- cxt.logT(LogInfo(s"Cleaned ${reply.getDeletedCount} records in ${elapsed}ms"))
      ret     <- Task(ETLRecord("count" -> BsonInt64(reply.getDeletedCount), "elapsedTime" -> BsonInt64(elapsed)))
    } yield ret
  }

  /**
    * Cleans the given collection by removing any records with a timestampField date older than elapsedMs + any additional filters.
    *
    * @param cxt Context
    * @param cltn Codex collection
    * @param timestampField Field with a BsonDateTime to measure the elapsedMs
    * @param elapsedMs milliseconds before start to delete
    * @param start Start time. Defaults to now();
    * @param filters Additional filters to apply when deleting records.
    * @return ETL record with the deleted count and the elapsed time
    */
  def codexClean(cxt: Context, cltn: CodexCollection, timestampField: String, elapsedMs: Long,
                 start: Long = System.currentTimeMillis, filters: List[CodexFilter] = Nil): Task[ETLRecord] = {
    val filter = codexFilter(start, timestampField, elapsedMs, filters)
    for {
      reply   <- cltn.deleteManyT(filter)
      // Elapsed is measured from start, which may be caller-supplied, so it can include time
      // before this call.
      elapsed <- Task(System.currentTimeMillis - start)
      _       <- cxt.logT(LogInfo(s"Cleaned ${reply.getDeletedCount} records in ${elapsed}ms"))
      ret     <- Task(ETLRecord("count" -> BsonInt64(reply.getDeletedCount), "elapsedTime" -> BsonInt64(elapsed)))
    } yield ret
  }

  def codexFilter(start: Long, timestampField: String, elapsedMs: Long, filters: List[CodexFilter] = Nil): CodexFilter = {
    val baseFilter = CodexFilter.Lt(timestampField, BsonDateTime(start - elapsedMs))
    if (filters.isEmpty) baseFilter else CodexFilter.And((baseFilter :: filters): _*)
  }
}
