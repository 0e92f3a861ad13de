/*
 * An ETL step that emits, for each incoming record, one copy per trigger document that has a
 * "name" field, in ascending name order. Each copy is enriched with the trigger's id, name,
 * enabled flag, in-progress state and last/next fire times. Users lacking the "mod-scheduler"
 * privilege get an error logged and an empty stream instead.
 */
package ambience.scheduler.etl

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.scheduler.Collections
import com.alvator.arch.LogMessage._
import com.alvator.codex.CodexFilter.Exists
import com.alvator.codex.{CodexCollection, CodexFindOptions => Options}
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonDocument, BsonString, BsonValue}

import scala.util.Try

object GetTrigger extends Builder {

    val stepType = ETLStepType("scheduler.GetTrigger")

    def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

    // ========== ========== ========== ========== ==========

    def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
        // Without the privilege, the log task still runs, but ignoreElements drops its result, so
        // the step completes with no records.
        if (cxt.user.privileges contains "mod-scheduler")
            from.flatMap(runTriggers)
        else Observable
            .fromTask(cxt.logT(Error("User does not have mod-scheduler privileges")))
            .ignoreElements

    def update(doc: ETLRecord, name: String, bv: Option[BsonValue]): ETLRecord =
        bv match {
            case Some(obj: BsonDocument) =>
                // A value like {ms: 1000} becomes BsonDateTime(1000); Try turns a missing or
                // non-Int64 "ms" into None, leaving the record unchanged.
                Try(obj.getInt64("ms").getValue).toOption.map(BsonDateTime(_)) match {
                    case Some(dt) => doc.updated(name, dt)
                    case _ => doc
                }
            case _ => doc
        }

    // ========== ========== ========== ========== ==========

    private[this] def runTriggers(doc: ETLRecord): Observable[ETLRecord] =
        // The triggers collection is fetched again for every incoming record.
        Observable fromTask Collections.triggersCltnT flatMap { findTriggers(doc, _) }

    private[this] def findTriggers(doc: ETLRecord, cltn: CodexCollection): Observable[ETLRecord] = for {
        // An input record matching zero triggers produces no output at all.
        trigger <- cltn.findO(Exists("name"), Options.sorts(Options.Ascending("name")))
        ret = enrich(doc, trigger)
    } yield ret

    private[this] def enrich(doc: ETLRecord, trigger: ETLRecord): ETLRecord = {
        // A missing or non-string _id or name becomes "", and a missing enabled flag becomes
        // false.
        val id = trigger.get[BsonString]("_id").map(_.getValue).getOrElse("")
        val name = trigger.get[BsonString]("name").map(_.getValue).getOrElse("")
        val enabled = trigger.get[BsonBoolean]("enabled").getOrElse(BsonBoolean(false))
        val status = trigger.get[BsonDocument]("status")
        val inProgress = status.map(_.get("inProgress"))
        val lastRun = status.map(_.get("previousFireTime"))
        val nextRun = status.map(_.get("nextFireTime"))
        val doc2 = doc.updated(
            "triggerId" -> id, "triggerName" -> name, "triggerEnabled" -> enabled,
            "triggerInProgress" -> inProgress
        )
        update(update(doc2, "triggerLastRun", lastRun), "triggerNextRun", nextRun)
    }
}
