/*
 * Copies a slice of an array field into an output field, taking the slice bounds from two other
 * integer fields of the same record. run transforms each record on its own, while buildPanel and
 * savePanel convert between the step's JSON config and a four-field text panel. build decodes that
 * config and wraps run as the flow.
 */
package ambience
package etl
package array

import bson._
import serverui._
import ambience.panel.Panel

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.BsonArray
import scala.jdk.CollectionConverters._

/* config
  {
    "field": "",
    "output": "",
    "from": "",
    "to": ""
  }
 */
object SliceField extends PanelBuilder with com.alvator.arch.LoggingHelper2 {

  val stepType = ETLStepType("array.SliceField")

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // If the output name is rejected by safeFieldName, the slice overwrites the source array
    // field.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    from.map { doc =>
      // A missing array, or a bound that is missing or not an integer, passes the record through
      // unchanged.
      val result = for {
        array <- doc.get[BsonArray](info.field).map(v => v.getValues.asScala)
        // Bounds are clamped by Scala's slice: with five elements, from 2 and to 10 give elements
        // 2 to 4, and end at or below start gives an empty array.
        start <- getInt(doc, info.from)
        end <- getInt(doc, info.to)
      } yield BsonETL.put(doc, outField, BsonArray.fromIterable(array.slice(start, end)))
      result.getOrElse(doc)
    }
  }

  // Reads an int32 or int64 field, narrowing int64 to Int
  def getInt(doc: ETLRecord, name: String): Option[Int] =
    // Int32 is tried first; an int64 outside the Int range wraps when narrowed.
    doc.get[BsonInt32](name).map(_.getValue).orElse(doc.get[BsonInt64](name).map(_.getValue.toInt))

  /////////////////////////////////////

  import PanelItem._

  case class Info(field: String = "", output: String = "", from: String = "", to: String = "")

  /////////////////////////////////////

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Config that cannot be decoded falls back to empty defaults, so the panel still renders.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val field  = text("field", "Array Field", info.field)
    val from   = text("from", "From Field", info.from)
    val to     = text("to", "To Field", info.to)
    val output = text("output", "Output Field", info.output)
    Task(Panel(List(field, from, to, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    // A decode failure becomes Left with the circe error message.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Builder interface

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info => run(info))

}
