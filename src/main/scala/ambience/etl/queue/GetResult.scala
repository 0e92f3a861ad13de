/*
 * For each record, reads a queue id string from a configured field, asks the system queue manager
 * for that entry's result, and writes the result as a BSON document under a second field. The
 * panel methods show and save the two field names as the step's JSON config, and build decodes
 * that config before wiring run into the flow. Records with no string id or no result go to
 * cxt.logRecord.
 */
package ambience.etl.queue

import ambience.bson.BsonETL
import ambience.etl.Builder
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.queue.QId
import cats.implicits._
import com.alvator.arch.LogMessage.{Error => LogError, Info => LogInfo}
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

object GetResult extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("queue.GetResult")

  case class Info(queueIdField: String = "queueId", resultField: String = "result")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Config that is missing or fails to decode falls back to the defaults "queueId" and "result".
    val info     = step.json.as[Info].toOption.getOrElse(Info())
    val queueId  = text("queueIdField", "QueueId Field", info.queueIdField)
    val result   = text("resultField", "Result Field", info.resultField)
    Task(Panel(queueId :: result :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike buildPanel, a config that fails to decode here becomes a BuildError.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info) _)

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time, in order.
    from.mapEval(doRun(cxt, info))

  def doRun(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    BsonETL.get(doc, info.queueIdField) match {
      // Only a BsonString id is looked up; an absent field or any other BSON type takes the error
      // branch.
      case Some(queueId: BsonString) =>
        QueueCategory.systemQueueManager.readResultAndMarkCompleted(queueId.getValue).flatMap {
          case Some(result) => Task.now(BsonETL.put(doc, info.resultField, result.toBsonDocument))
          case None         => cxt.logRecord(doc, LogInfo("No result available"))
        }

      case _ => cxt.logRecord(doc, LogError(s"Missing string field ${info.queueIdField}"))
    }
}
