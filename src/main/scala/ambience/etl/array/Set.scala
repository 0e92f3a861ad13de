/*
 * Copies the value of one record field into a chosen index of an array field, as a streaming ETL
 * step with a settings panel. build decodes the step's JSON into Info and returns run, partly
 * applied, as the flow. run reads the source field, then the target, and writes back the array
 * built by updateArray. Records lacking the field, or whose target is not an array, go to
 * cxt.logRecord with a debug message.
 */
package ambience.etl.array

import cats.implicits._
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Debug
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonNull, BsonValue}

import scala.jdk.CollectionConverters._

object Set extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("array.Set")

  case class Info(field: String = "", array: String = "", index: Int = 0)

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON is missing or malformed, the empty defaults are used so the panel still
    // opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field  = PanelItem.text("field", "From Field", info.field)
    val output = PanelItem.text("array", "To Array", info.array)
    val index  = PanelItem.integer("index", "Index", info.index)

    Task(Panel(List(field, output, index)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(value) =>
          BsonETL.get(doc, info.array) match {
            case Some(array: BsonArray) =>
              Task.now(BsonETL.put(doc, info.array, updateArray(array, info.index, value)))
            case Some(x) =>
              // An existing non-array target is left untouched; the record is only logged.
              cxt.logRecord(doc, Debug(s"Expected an array ${info.array}, got $x"))
            case None =>
              // A missing target starts from an empty array, so index 2 gives [null, null, value].
              Task.now(BsonETL.put(doc, info.array, updateArray(BsonArray.fromIterable(Nil), info.index, value)))
          }
        case None => cxt.logRecord(doc, Debug(s"No field found: ${info.field}"))
      }
    }

  // Replaces the element at idx, or pads with nulls up to idx and appends the value
  def updateArray(array: BsonArray, idx: Int, value: BsonValue): BsonArray = {
    val vector = array.getValues.asScala.toVector
    val replacement =
      if (vector.length > idx)
        // Replaces exactly one element, keeping the length.
        vector.patch(idx, List(value), 1)
      else
        // For length 2 and idx 4, two nulls are appended, then the value, which lands at index 4.
        vector ++ Array.fill(idx - vector.length)(BsonNull()) :+ value

    BsonArray.fromIterable(replacement)
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError for this step.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))
  }
}
