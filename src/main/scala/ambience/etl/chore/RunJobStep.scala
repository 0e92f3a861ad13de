/*
 * An ETL step that, for each incoming record, reads a job name from a configured field, runs that
 * chore job and emits a record summarising the job log. The panel methods load and save the step's
 * Info, which holds the job field and log level, as the step's JSON. build decodes that Info and
 * wires run into the record stream. A record's string-valued fields become the job's parameters. A
 * record without a string job field goes to logRecord with a warning instead.
 */
package ambience
package etl
package chore

import module.CurrentUser
import etl.serverui.{PanelBuilder, PanelItem}
import panel.Panel

import com.alvator.arch.{LogMessage, LoggingHelper}
import com.alvator.arch.job.{JobLogging, JobLogStorage, JobReference}
import com.alvator.v2.jobengine.job.RunJob
import com.alvator.api.SchedulerAPI.TriggerStatus

import ambience.bson.BsonETL
import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonInt64

import scala.util.{Failure, Success, Try}

object RunJobStep extends PanelBuilder {

  val stepType = ETLStepType("chore.RunJob")

  val LevelChoices =
    List("debug", "info", "warn", "error").map { s => Panel.SelectChoice(s, Json.fromString(s)) }

  case class Info(jobField: String = "", logLevel: String = "info")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel shows the defaults: an empty field and "info".
    val info = step.json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text("jobField", "Job Field", info.jobField)
    val level = PanelItem.select("logLevel", "Log Level", Json.fromString(info.logLevel), LevelChoices)

    Task(Panel(List(field, level)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes a Left with its message; on success the step's JSON is replaced by
    // the re-encoded Info.
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

  override def build(cxt: Builder.Context, step: ETLStep) = {
    // Bad step JSON yields a Left from error; otherwise a Right with a function from the record
    // stream to the output stream.
    step.json.as[Info].
      bimap(error(step, _), { info => (from: Observable[ETLRecord]) => run(cxt)(info)(from) })
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val logLevel = getLogLevel(info.logLevel)

    // mapEval runs one Task per record, so each input record gives one output record.
    from.mapEval { doc =>
      BsonETL.get(doc, info.jobField) match {
        case Some(s: BsonString) =>
          val parameters = buildParameters(doc)

          cxt
            .logT(LogMessage.Info(s"Running job ${s.getValue} with parameters $parameters"))
            .flatMap(_ => run(cxt, s.getValue, logLevel, parameters))
        case Some(x: BsonValue) => cxt.logRecord(doc, LogMessage.Warn(s"No job field ${info.jobField} string expected, got $x"))
        case None => cxt.logRecord(doc, LogMessage.Warn(s"No job field ${info.jobField}"))
      }
    }
  }

  /**
   * Unknown names fall back to Info, so "trace" logs at Info.
   */
  def getLogLevel(name: String): LoggingHelper.Level = name match {
    case "info" => LoggingHelper.Info
    case "warn" => LoggingHelper.Warn
    case "debug" => LoggingHelper.Debug
    case "error" => LoggingHelper.Error
    case _ => LoggingHelper.Info
  }

  /**
   * Only string values survive; {job: "a", n: 3} gives Map(job -> a), including the job field
   * itself.
   */
  def buildParameters(record: ETLRecord): Map[String, String] =
    record.toList.flatMap {
      case (k, v: BsonString) => Some(k -> v.getValue)
      case _ => None
    }.toMap

  // Runs the named job as the step's user and returns a record summarising the job log
  def run(cxt: Builder.Context, jobName: String, logLevel: LoggingHelper.Level, parameters: Map[String, String]): Task[ETLRecord] =
    CurrentUser.withUser(cxt.user) {
      // Captured outside the Try so the failure branch can still report elapsed time.
      val start = System.currentTimeMillis

      Try {
        val (jobLog, _) = JobLogging.run(new ChoreJobLogging("ETL-RunJob", cxt.user, logLevel)) {
          JobLogging.add(JobReference(jobName))

          ChoreRepository.getFile(jobName) match {
            case Some(fo) => RunJob(fo, parameters)
            case None => throw JobLogging.unableToComplete(s"""Job file "$jobName" not found""")
          }
        }

        // The saved log document is extended with the status name, its numeric code and the log's
        // elapsed time.
        val saved = JobLogStorage.save(jobLog)
        val status = jobLog.statusCode
        saved.updated(
          "status" -> BsonString(status.name),
          "statusCode" -> BsonInt32(status.value),
          "elapsedTime" -> BsonInt64(jobLog.elapsedTime))
      } match {
        case Success(doc) => Task.now(doc)
        // No job log is available here, so the status is the exception text and the code is
        // TriggerStatus.Failed.
        case Failure(ex) =>
          val base = ETLRecord(
            "status" -> s"Unexpected exception: $ex",
            "statusCode" -> BsonInt32(TriggerStatus.Failed.value),
            "elapsedTime" -> BsonInt64(System.currentTimeMillis - start)
          )

          cxt.logRecord(base, LogMessage.ErrorEx(s"Job $jobName unexpected exception + $ex", ex))
      }
    }
}
