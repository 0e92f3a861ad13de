/*
 * Looks up one element of an array in each record by key and copies a field from that element into
 * the record. Info holds the array path, key and value field names, the key as JSON and the output
 * path, and the panel methods read and write it through the step's JSON. build decodes Info and
 * returns a flow that calls run, which converts the key to BSON once and then handles each record
 * in turn.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelItem.{jsonEditor, text}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.JsonTransformer
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonValue}

object Lookup extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("array.Lookup")

  case class Info(array: String = "", keyField: String = "", valueField: String = "",
    keyValue: Json = Json.fromString(""), output: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON fails to decode opens with empty fields rather than an error.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val array = text("array", "Array", info.array)
    val keyField = text("keyField", "Key", info.keyField)
    val valueField = text("valueField", "Value", info.valueField)
    val keyValue = jsonEditor("keyValue", "Lookup Key", info.keyValue, 5)
    val output = text("output", "Output", info.output)
    Task(Panel(List(array, keyField, valueField, keyValue, output)))
  }
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep,
    results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step), and no flow is built.
    step.json.as[Info].bimap(error(step), info => (from: Observable[ETLRecord]) =>
      run(cxt)(info)(from))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val bsonValue = JsonTransformer.toBson(info.keyValue)
    // mapEval waits for each record's Task before starting the next, so records keep their order.
    from.mapEval(run(cxt, info, bsonValue))
  }
  def run(cxt: Builder.Context, info: Info, bsonValue: BsonValue): ETLRecord => Task[ETLRecord] =
    doc => ArrayCategory.getArray(cxt, info.array) { (doc, ba) =>
      import scala.jdk.CollectionConverters._

      // Only the first matching element is used: with key "b" and elements {k:"a",v:1} and
      // {k:"b",v:2}, the output gets 2.
      ba.getValues.asScala.find(lookup(info.keyField, bsonValue)) match {
        case Some(obj: BsonDocument) =>
          BsonETL.get(ETLRecord(obj), info.valueField) match {
            case Some(value) => Task.now(BsonETL.put(doc, info.output, value))
            case None => cxt.logRecord(doc,
              LogMessage.Debug(s"Array element has no value ${info.valueField}"))
          }
        // No output is written when no element matches; the record goes to cxt.logRecord with a
        // debug message.
        case _ => cxt.logRecord(doc,
          LogMessage.Debug(s"Array value with key ${info.keyValue} not found"))
      }
    }(doc)

  // True when bv is a document whose keyField equals keyValue
  def lookup(keyField: String, keyValue: BsonValue)(bv: BsonValue): Boolean = bv match {
    case bd: BsonDocument =>
      // A missing field gives null here, and == compares it without throwing.
      val value = bd.get(keyField)
      value == keyValue
    case _ => false
  }
}
