/*
 * Configures and runs an ETL step that attaches a document-job request to each record. Settings
 * live in the step JSON as StoredInfo, whose parameters are a JSON string, and become LiveInfo
 * with parsed Json for the editor panel and for running. The panel methods round-trip these
 * settings, and build decodes them into the flow that run applies per record.
 */
package ambience
package etl
package queue

import ambience.bson.BsonETL._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import panel.Panel

object DocXQueueDefinition extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("queue.DocXQueueDefinition")

  case class StoredInfo(path: String = "", mimeType: String = DocXMimeType, parameters: String = "")
  case class LiveInfo(path: String = "", mimeType: String = DocXMimeType, parameters: Json = Json.obj())

  def storedToLive(si: StoredInfo) = LiveInfo(si.path, si.mimeType, parseJsonString(si.parameters))

  def liveToStored(li: LiveInfo) = StoredInfo(li.path, li.mimeType, li.parameters.noSpaces)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._

    // A step whose JSON does not decode opens with default settings instead of failing.
    val info       = storedToLive(step.json.as[StoredInfo].toOption.getOrElse(StoredInfo()))
    val path       = text("path", "Path", info.path)
    val mimeType   = text("mimeType", "Mime Type", info.mimeType)
    val parameters = jsonEditor("parameters", "Parameters", info.parameters, 12)

    Task(Panel(List(path, mimeType, parameters)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[LiveInfo].left.map(_.message).map(info => step.copy(json = liveToStored(info).asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Decode errors become a BuildError; on success run is partially applied, fixing the settings
    // once for every stream it transforms.
    step.json.as[StoredInfo].map(storedToLive).left.map(err => error(step, err)).map(info => run(info) _)
  }

  def run(info: LiveInfo)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val baseRequest =
      ETLRecord("jobType" -> "docx", "path" -> info.path, "mimeType" -> {
        // An empty mime type yields "application/pdf" here, not the DocX default.
        if (info.mimeType.isEmpty) "application/pdf" else info.mimeType
      })

    for { doc <- from } yield {
      // Substitution runs per record on the serialised parameters text, so each record gets its
      // own values.
      val params  = ETLRecord(Util.substituteDocumentValues(info.parameters.noSpaces, doc))
      val request = baseRequest.updated("parameters" -> params)
      doc.put("request", request.toBsonDocument)
    }
  }

  // Invalid JSON falls back to an empty object
  def parseJsonString(s: String) = parse(s).toOption.getOrElse(Json.obj())

  val DocXMimeType: String = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
}
