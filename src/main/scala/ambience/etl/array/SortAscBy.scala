/*
 * Defines an ETL step that sorts the array at a configured field of each record, comparing
 * elements by another configured field, and writes it back there; the panel methods edit those two
 * settings as the step's JSON.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonArray

object SortAscBy extends PanelBuilder with LoggingHelper2:

  val stepType: ETLStepType = ETLStepType("array.SortAscBy")

  case class Info(field: String = "", by: String = "")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or malformed JSON falls back to empty field and by strings instead of failing the
    // panel.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())
    val field      = PanelItem.text("field", "Array Field", info.field)
    val by         = PanelItem.text("by", "By Field", info.by)
    Task(Panel(List(field, by)))
  end buildPanel

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes its message string; on success the step is copied with the
    // re-encoded settings.
    Task(results.as[Info].left.map(_.message).map(info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode error stops the build; otherwise run is partially applied with the decoded Info to
    // form the flow.
    for info <- step.json.as[Info].left.map(error(step, _))
    yield run(cxt)(info)

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => ArrayCategory.getArray(cxt, info.field)((d, ba) => Task.now(BsonETL.put(d, info.field, transform(info.by, ba))))(doc))

  // Sorts the array in place and returns it
  def transform(by: String, ba: BsonArray): BsonArray =
    ba.sort(BsonByComparator(true, by))
    ba
  end transform
end SortAscBy
