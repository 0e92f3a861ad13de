/*
 * Defines an ETL step that sorts an array field of each record in descending order by a field of
 * its elements. The panel methods read and write the step's JSON as Info, naming the array and the
 * sort field. build decodes that same JSON into a flow that passes each record through
 * ArrayCategory.getArray and writes the sorted array back with BsonETL.put.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelItem, PanelBuilder}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonArray
import com.alvator.arch.LoggingHelper2

object SortDescBy extends PanelBuilder with LoggingHelper2:
  val stepType = ETLStepType("array.SortDescBy")

  case class Info(field: String = "", by: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // JSON that fails to decode falls back to an empty Info, so the panel shows blank fields
    // rather than failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Array Field", info.field)
    val by = PanelItem.text("by", "By Field", info.by)
    Task(Panel(List(field, by)))

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task:
      // A decode failure becomes a Left holding circe's message, and the step is left unchanged.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode error becomes a BuildError through error(step); on success, run is partially
    // applied to give the flow.
    step.json.as[Info].bimap(
      err => error(step)(err),
      info => run(cxt)(info)(_)
    )

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time and keeps their order.
    from.mapEval: doc =>
      ArrayCategory.getArray(cxt, info.field) { case (doc, ba) =>
        Task.now(BsonETL.put(doc, info.field, transform(info.by, ba)))
      }(doc)

  // Sorts the array in place, descending by the given field
  def transform(by: String, ba: BsonArray): BsonArray =
    // sortAsc = false gives the descending order; java.util.List.sort reorders ba itself, so
    // returning it hands back the caller's own array.
    ba.sort(BsonByComparator(sortAsc = false, by))
    ba
