/*
 * Configures an ETL step that attaches a job request, built from a chain set, a chain name and a
 * JSON parameters template, to each record passing through. Settings are stored with the
 * parameters as a string and converted to a live form holding parsed JSON. The panel methods show
 * and save these settings, and build turns them into a record-mapping flow.
 */
package ambience.etl.queue

import ambience.bson.BsonETL._
import ambience.etl.serverui.PanelItem._
import ambience.etl.serverui.PanelBuilder
import ambience.etl._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.bson.Imports._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object ETLQueueDefinition extends PanelBuilder with LoggingHelper2 {
  import Builder.Context

  val stepType: ETLStepType = ETLStepType("queue.ETLQueueDefinition")

  case class StoredInfo(
    chainSet:   String = "",
    chainName:  String = "",
    parameters: String = ""
  )

  case class LiveInfo(
    chainSet:   String = "",
    chainName:  String = "",
    parameters: Json   = Json.obj()
  )

  def storedToLive(si: StoredInfo): LiveInfo =
    LiveInfo(si.chainSet, si.chainName, parseJsonString(si.parameters))

  def liveToStored(li: LiveInfo): StoredInfo =
    StoredInfo(li.chainSet, li.chainName, li.parameters.noSpaces)

  /**
   * Text that does not parse becomes an empty JSON object instead of an error, so bad stored
   * parameters silently become {}.
   */
  def parseJsonString(s: String): Json = parse(s).toOption.getOrElse(Json.obj())

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step's JSON does not decode, the panel opens with default empty values.
    val info = storedToLive(step.json.as[StoredInfo].toOption.getOrElse(StoredInfo()))
    val items = List(
      text      ("chainSet",   "Chain Set",   info.chainSet),
      text      ("chainName",  "Chain Name",  info.chainName),
      jsonEditor("parameters", "Parameters",  info.parameters, 12))
    Task(Panel(items))
  }

  def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = Task {
    for {
      info <- results.as[LiveInfo].left.map(_.message)
    } yield step.copy(json = liveToStored(info).asJson)
  }

  /**
   * Unlike buildPanel, a decode failure here becomes a BuildError through error(step, err).
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[StoredInfo].map(storedToLive).
      bimap(err => error(step, err), info => run(info) _)

  def run(info: LiveInfo)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val baseRequest = ETLRecord(
      "jobType"  -> "etl",
      "chainSet"  -> info.chainSet,
      "chainName" -> info.chainName
    )
    from.map { doc =>
      // The template is rendered to compact text and filled with values from the current record,
      // so each record gets its own parameters.
      val params = ETLRecord(
        Util.substituteDocumentValues(info.parameters.noSpaces, doc)
      )
      // The fixed fields are built once, outside the map, and only parameters varies per record.
      val request = baseRequest.updated("parameters" -> params)
      doc.put("request", request.toBsonDocument)
    }
  }
}
