/*
 * Attaches an RML rendering request to each ETL record and provides the editor panel that
 * configures it. Saved step config is StoredInfo, holding parameters and renderDetails as JSON
 * text. storedToLive parses that text into LiveInfo for the panel and for build, and liveToStored
 * serializes it back when the panel is saved. build decodes the config and hands run, partially
 * applied, back as the record flow.
 */
package ambience.etl.queue

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Adds an RML rendering request (`jobType` "rml") to every record, stored under the `request` field.
 *
 * `parameters`:''Object'' - values from the current record are substituted into the parameters of each request.
 *
 * `mimeType`:''String'' - if mimeType is empty then defaults to PDF
 *
 * `renderDetails`:''Object'' - passed unchanged with every request.
 */
object RMLQueueDefinition extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("queue.RMLQueueDefinition")

  case class StoredInfo(
    path: String = "",
    mimeType: String = "application/pdf",
    parameters: String = "",
    renderDetails: String = ""
  )
  case class LiveInfo(
    path: String = "",
    mimeType: String = "application/pdf",
    parameters: Json = Json.obj(),
    renderDetails: Json = Json.obj()
  )

  def storedToLive(si: StoredInfo): LiveInfo =
    LiveInfo(si.path, si.mimeType, parseJsonString(si.parameters), parseJsonString(si.renderDetails))
  def liveToStored(li: LiveInfo): StoredInfo =
    StoredInfo(li.path, li.mimeType, li.parameters.noSpaces, li.renderDetails.noSpaces)

  /**
   * Text that fails to parse becomes an empty JSON object rather than an error.
   */
  def parseJsonString(s: String): Json = parse(s).toOption.getOrElse(Json.obj())

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON does not decode still opens, showing the default values.
    val info = storedToLive(step.json.as[StoredInfo].toOption.getOrElse(StoredInfo()))

    val path = PanelItem.text("path", "Path", info.path)
    val mimeType = PanelItem.text("mimeType", "Mime Type", info.mimeType)
    val parameters = PanelItem.jsonEditor("parameters", "Parameters", info.parameters, 10)
    val renderDetails = PanelItem.jsonEditor("renderDetails", "Render Details", info.renderDetails, 6)

    Task {
      Panel(List(path, mimeType, parameters, renderDetails))
    }
  }

  /**
   * A decode failure becomes Left with the circe message; on success the step's json is replaced
   * by the stored, text-encoded form.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[LiveInfo].bimap(
      _.message,
      info => step.copy(json = liveToStored(info).asJson)
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Decode errors are wrapped by error(step, err); on success run(info) becomes the flow.
    step.json.as[StoredInfo].map(storedToLive).bimap(
      err => error(step, err),
      run
    )
  }

  def run(info: LiveInfo)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Built once per flow and shared by all records; an empty saved mimeType falls back to PDF
    // here.
    val baseRequest: Document = ETLRecord(
      "jobType" -> "rml",
      "path" -> info.path,
      "mimeType" -> (if (info.mimeType.isEmpty) "application/pdf" else info.mimeType),
      "renderDetails" -> ETLRecord(info.renderDetails.noSpaces)
    )

    from.map { doc =>
      // Each record's own values are substituted into the parameters text, and the result replaces
      // the parameters field of the shared base request.
      val params = ETLRecord(Util.substituteDocumentValues(info.parameters.noSpaces, doc))
      val request = baseRequest.updated("parameters" -> params)
      BsonETL.put(doc, "request", request.toBsonDocument)
    }
  }

}
