/*
 * Defines an ETL step that copies one element of an array field into an output field. The step's
 * settings are an `Info` stored as the step's JSON. `buildPanel` shows them in an editor form,
 * `savePanel` decodes the submitted form back into the step, and `build` decodes them again to
 * wire `run` into the record stream.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

import scala.jdk.CollectionConverters._

object AtIndex extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("array.AtIndex")

  case class Info(field: String = "", index: Int = 0, output: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to the default `Info`, so the form still opens
    // with empty fields and index 0.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field  = PanelItem.text("field", "Input Field", info.field)
    val index  = PanelItem.integer("index", "Index (0-based)", info.index)
    val output = PanelItem.text("output", "Output Field", info.output)

    Task(Panel(List(field, index, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes `Left` with circe's message, and the step is left unchanged.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  // Copies the array element at `info.index` into the output field; records without that element pass through unchanged.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // When `safeFieldName` yields nothing, the result is written back over the input field itself.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)

    from.mapEval { doc =>
      ArrayCategory.getArray(cxt, info.field) { (doc, ba) =>
        Task.now {
          // `lift` gives None for a negative or too-large index. For values [a, b, c], index 1
          // stores b, while index 3 leaves the record as it was.
          ba.getValues.asScala.lift(info.index).map { value =>
            BsonETL.put(doc, outField, value)
          }.getOrElse(doc)
        }
      }(doc)
    }
  }

  /**
   * Settings that fail to decode are turned into a `BuildError` through `error` before any records
   * flow.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json.as[Info]
    .bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))
}
