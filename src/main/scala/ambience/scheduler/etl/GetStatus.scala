/*
 * An ETL step that adds the status of recent scheduler jobs to records and offers a panel for
 * editing its row limit. The panel methods read and write the limit in the step's JSON, with
 * defaults from Info filling any gaps. build decodes that same merged JSON and hands it to run.
 * Each incoming record is expanded into one copy per job that has a triggerName, newest start
 * first and at most limit of them. Users without the mod-scheduler privilege get an error logged
 * and no output.
 */
package ambience.scheduler.etl

import ambience.etl.serverui.{ PanelBuilder, PanelItem }
import ambience.etl.{ BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType }
import ambience.panel.Panel
import ambience.scheduler.Collections.etlJobsCltnT
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.codex.{ CodexFilter, CodexFindOptions }
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import math.max
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

/**
 * Adds the status of the most recently started triggers (up to the limit) to each record.
 */
object GetStatus extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("scheduler.GetStatus")

  final case class Info(limit: Int = 200)

  /**
   * Step JSON is deep-merged over these defaults, so a step without a limit gets 200.
   */
  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // An undecodable config falls back to the defaults, so the panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    val limit = PanelItem.integer("limit", "Limit", info.limit)
    Task(Panel(limit :: Nil))
  }

  /**
   * On a successful decode the step's JSON is replaced entirely by the decoded Info; a decoding
   * failure becomes its message.
   */
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // On success, run is partially applied with cxt and the decoded info.
    json.as[Info].bimap(error(step, _), run(cxt))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    if (cxt.user.privileges.contains("mod-scheduler")) {
      // Records fan out: each input yields one output per matching job, or none at all if no jobs
      // match.
      from.flatMap {
        doc =>
          Observable.fromTask(etlJobsCltnT).flatMap {
            cltn =>
              val exists = CodexFilter.Exists("triggerName")
              val sort = Some(CodexFindOptions.Descending("started"))
              val lim = Some(info.limit)
              cltn
                .findO(exists, CodexFindOptions(sort = sort, limit = lim))
                .map {
                  trigger =>
                    // A missing name or status becomes an empty string, while the times stay
                    // optional.
                    val name = trigger.get[BsonString]("triggerName").map(_.getValue).getOrElse("")
                    val status = trigger.get[BsonString]("status").map(_.getValue).getOrElse("")
                    val stopped = trigger.get[BsonDateTime]("stopped")
                    val started = trigger.get[BsonDateTime]("started")
                    val doc2 = doc.updated(
                      "triggerName" -> name,
                      "triggerStatus" -> status,
                      "triggerStarted" -> started,
                      "triggerStopped" -> stopped
                    )

                    // append changes this BsonDocument in place, so the foreach below adds the
                    // elapsed fields to the document that is returned.
                    val bson = doc2.toBsonDocument
                    val optElapsed =
                      for {
                        stopped <- trigger.get[BsonDateTime]("stopped")
                        started <- trigger.get[BsonDateTime]("started")
                      } yield max(0L, stopped.getValue - started.getValue)
                    optElapsed.foreach {
                      elapsed =>
                        bson
                          .append("triggerElapsed", BsonString(elapsedString(elapsed)))
                          .append("triggerElapsedMs", BsonInt32(elapsed.toInt))
                    }

                    Document(bson)
                }
                .map(ret => ret)
          }
      }
    }
    else {
      // The log entry is written, but the stream emits no records.
      Observable.fromTask(cxt.logT(Error("User does not have mod-scheduler privileges"))).ignoreElements
    }
  }

  private def elapsedString(ms: Long): String = {
    // Integer division truncates: 9999 gives "9999 ms", 45500 gives "45 secs", and 65500 gives "1
    // mins, 5 secs".
    if (ms < 10000) {
      s"$ms ms"
    }
    else if (ms < 60000) {
      s"${ms / 1000} secs"
    }
    else {
      val mins = ms / 60000
      val secs = (ms % 60000) / 1000
      s"$mins mins, $secs secs"
    }
  }
}
