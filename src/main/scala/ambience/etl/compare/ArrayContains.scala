/*
 * Checks whether a record's field holds a BSON array containing a configured value, and writes the
 * boolean into a result field of every record. The value is turned from JSON into BSON once per
 * flow. `build` decodes the step's JSON into `Info` and returns `run` as the flow, while
 * `buildPanel` and `savePanel` move the same `Info` to and from an editor panel.
 */
package ambience.etl.compare

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.mongodb.JsonTransformer
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson.BsonBoolean

/**
 * ETL Step that determines if an array contains a specific value
 */
object ArrayContains extends PanelBuilder {

  // Step Info

  final case class Info(arrayField: String = "", value: Json = Json.True, resultField: String = "result")

  // Builder

  val stepType: ETLStepType = ETLStepType("compare.ArrayContains")

  def build (cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a `BuildError` through `error`. On success, `run` is partly
    // applied, so each input stream still gets its own mapping.
    step.json.as[Info].bimap(err => error(step, err), info => run(info) _)

  def run (info: Info) (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    if (info.resultField.nonEmpty) { // without a result field there is nowhere to store the outcome
      val bsonValue = JsonTransformer.toBson(info.value)
      from.map { doc =>
        // A missing field or a non-array value gives false, so a field holding a string stores
        // false rather than failing.
        val exists = BsonETL.get(doc, info.arrayField).flatMap(asArray).exists(_.contains(bsonValue))
        BsonETL.put(doc, info.resultField, BsonBoolean(exists))
      }
    }
    else from
  }

  def asArray (bv: BsonValue): Option[BsonArray] =
    bv match {
      case v: BsonArray => Some(v)
      case _            => None
    }

  // Panel Builder

  def buildPanel (cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to the default `Info`, so the panel still opens.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val arrayField  = PanelItem.text     ("arrayField",  "Array Field", info.arrayField)
    val value       = PanelItem.jsonEditor("value",      "Value",       info.value, 5)
    val resultField = PanelItem.text     ("resultField", "Result Field", info.resultField)
    Task (Panel(List(arrayField, value, resultField)))
  }

  def savePanel (cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Only the decoder's message is kept as the `Left`.
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

}
