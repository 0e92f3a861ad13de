/*
 * Implements an ETL step that writes the value of one record field into an array field, at a
 * position read from a third field. Its settings (source field, array field, index field) are
 * edited through a panel of three text items and stored as JSON on the step. build decodes that
 * JSON and returns run as the record flow. For each record, run finds the value and the array,
 * then update reads the index and puts the changed array back. Missing fields or wrong types are
 * handed to cxt.logRecord with a debug message instead.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Debug
import org.bson.{BsonInt32, BsonInt64, BsonValue}
import org.mongodb.scala.bson.BsonArray

object SetField extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("array.SetField")
  case class Info(field: String = "", array: String = "", indexField: String = "")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // JSON that does not decode falls back to an empty Info, so the panel opens with blank fields
    // instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "From Field", info.field)
    val output = PanelItem.text("array", "To Array", info.array)
    val index = PanelItem.text("indexField", "Index Field", info.indexField)
    Task {
      Panel(List(field, output, index))
    }
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure becomes a Left holding its message. On success, the step's json is
      // replaced by the re-encoded Info.
      results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(value) =>
          BsonETL.get(doc, info.array) match {
            case Some(array: BsonArray) => update(cxt, doc, info, array, value)
            case Some(x) => cxt.logRecord(doc, Debug(s"Expected an array ${info.array}, got $x"))
            // A record without the array field is treated as holding an empty array.
            case None => update(cxt, doc, info, BsonArray.fromIterable(Nil), value)
          }
        case None => cxt.logRecord(doc, Debug(s"No field found: ${info.field}"))
      }
    }
  }

  def update(cxt: Builder.Context, doc: ETLRecord, info: Info, array: BsonArray, value: BsonValue): Task[ETLRecord] =
    BsonETL.get(doc, info.indexField) match {
      case Some(idx: BsonInt32) =>
        Task.now(BsonETL.put(doc, info.array, Set.updateArray(array, idx.getValue, value)))
      case Some(idx: BsonInt64) =>
        // A 64-bit index is narrowed with toInt, which keeps only the low 32 bits. For example,
        // 4294967297 becomes 1.
        Task.now(BsonETL.put(doc, info.array, Set.updateArray(array, idx.getValue.toInt, value)))
      case Some(x) =>
        cxt.logRecord(doc, Debug(s"Expected an index ${info.indexField}, got $x"))
      case None =>
        cxt.logRecord(doc, Debug(s"No index found: ${info.indexField}"))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode errors are turned into a BuildError by error(step).
    step.json.as[Info]
      .bimap(error(step), info => run(cxt)(info)(_))
}
