/*
 * Adds each record's queue status, looked up from the system queue manager by id, into a field of
 * that record, and offers a settings panel for the two field names. The panel shows the stored
 * field names, and savePanel decodes the submitted JSON into Info and stores it on the step. build
 * decodes that Info again and returns a flow that passes every record through doRun.
 */
package ambience.etl.queue

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.queue.QId
import ambience.etl.queue.QueueCategory.systemQueueManager
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object GetStatus extends PanelBuilder with LoggingHelper2 {

  override val stepType: ETLStepType = ETLStepType("queue.GetStatus")

  case class Info(queueIdField: String = "queueId", statusField: String = "status")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON does not decode, the panel shows the defaults "queueId" and "status"; build
    // does not fall back like this.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    import info._
    import PanelItem._

    val queueId = text( "queueIdField", "QueueId Field", queueIdField)
    val status  = text( "statusField",  "Status Field",  statusField)

    Task(Panel(List(queueId, status)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      for {
        info <- results.as[Info].leftMap(_.message)
      } yield step.copy(json = info.asJson)
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    for {
      // A decoding failure becomes a BuildError through error(step), so a bad configuration stops
      // the build.
      info <- step.json.as[Info].leftMap(error(step))
    } yield run(cxt)(info)
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // mapEval makes one status lookup per record and keeps the records in order.
    from.mapEval { doc =>
      doRun(cxt, info)(doc)
    }
  }

  def doRun(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    import cxt._
    import info._
    BsonETL.get(doc, queueIdField) match {
      case Some(bs: BsonString) =>
        for {
          // An empty reply writes "NotFound" into the status field.
          optReply <- systemQueueManager.getStatus(bs.getValue)
        } yield BsonETL.put(doc, statusField, BsonString(optReply.getOrElse("NotFound")))

      // A record whose id field is missing or is not a BSON string is not looked up; it goes to
      // logRecord with an error message.
      case _ => logRecord(doc)(Error("Missing string field " ++ queueIdField))
    }
  }
}
