/*
 * Copies a value out of a matching array element into each record: it finds the element whose key
 * field equals another field of the same record and writes that element's chosen field to an
 * output path. Settings are five strings in Info, stored as the step's JSON. The panel edits them,
 * saving decodes the submitted JSON back into the step, and build decodes it again to make the
 * flow. Each miss goes to the context's logRecord with a debug message instead of writing output.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Debug
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonValue}

import scala.jdk.CollectionConverters._

object LookupField extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("array.LookupField")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable JSON falls back to an all-empty Info, so the panel still opens for a
    // new step.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val array = text("array", "Array", info.array)
    val keyField = text("keyField", "Key", info.keyField)
    val valueField = text("valueField", "Value", info.valueField)
    val keyValueField = text("keyValueField", "Lookup Key Field", info.keyValueField)
    val output = text("output", "Output", info.output)
    Task(Panel(List(array, keyField, valueField, keyValueField, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes Left with circe's message; success re-encodes the Info as the
    // step's JSON.
    results.as[Info] bimap (_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Bad settings fail here as a BuildError rather than once per record.
    step.json.as[Info].bimap(
      error(step, _),
      info => (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(run(cxt, info))

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    doc.get[BsonArray](info.array) match {
      case Some(ba) ⇒
        doc.get[BsonValue](info.keyValueField) match {
          case Some(bsonValue) ⇒
            // Only the first match is used; for [{k:1,v:"a"},{k:1,v:"b"}] with key 1 the result is
            // "a".
            ba.getValues.asScala.find(lookup(info.keyField, bsonValue)) match {
              case Some(obj: BsonDocument) ⇒
                BsonETL.get(ETLRecord(obj), info.valueField) match {
                  case Some(value) ⇒ Task(BsonETL.put(doc, info.output, value))
                  case None ⇒ cxt.logRecord(doc, Debug(s"Array element has no value ${info.valueField}"))
                }
              case _ ⇒ cxt.logRecord(doc, Debug(s"Array element with key $bsonValue not found"))
            }
          case None ⇒ cxt.logRecord(doc, Debug(s"Key field ${info.keyValueField} not found"))
        }
      case None ⇒ cxt.logRecord(doc, Debug(s"Array field ${info.array} not found"))
    }

  def lookup(keyField: String, keyValue: BsonValue)(bv: BsonValue): Boolean =
    bv match {
      // A document lacking keyField gives null here, which never equals the present lookup value.
      case doc: BsonDocument ⇒ doc.get(keyField) == keyValue
      case _ ⇒ false
    }
  //----------------------------------------------------------------------------

  case class Info(
    array: String = "",
    keyField: String = "",
    valueField: String = "",
    keyValueField: String = "",
    output: String = ""
  )
}
