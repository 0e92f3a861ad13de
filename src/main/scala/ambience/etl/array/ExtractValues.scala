/*
 * Rewrites an array field in each record so it keeps only one named field from each element. The
 * two field names are edited in a panel, stored as JSON on the step, and decoded into Info by
 * build, which returns run as the stream transform.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import ambience.etl.serverui.PanelBuilder
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.BsonDocument

import scala.jdk.CollectionConverters.*

object ExtractValues extends PanelBuilder, LoggingHelper2:

  val stepType: ETLStepType = ETLStepType("array.ExtractValues")

  case class Info(arrayField: String = "", valueField: String = "")

  override def buildPanel(
      cxt: Context,
      step: ETLStep
  ): Task[Panel] = {
    // If the settings are missing or fail to decode, both names fall back to empty strings so the
    // panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val arrayField = PanelItem.text("arrayField", "Array Field", info.arrayField)
    val valueField = PanelItem.text("valueField", "Value Field", info.valueField)
    Task(Panel(List(arrayField, valueField)))
  }

  def savePanel(
      cxt: Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns Left with circe's message and the step is left unchanged.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Replaces each element of the array field with its value field; elements without one are dropped
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { doc =>
      BsonETL.get(doc, info.arrayField) match
        case Some(array: org.bson.BsonArray) =>
          val list = array.getValues.asScala.toList
          BsonETL.put(
            doc,
            info.arrayField,
            BsonArray.fromIterable(list.flatMap(value => getValue(value, info.valueField)))
          )
        // Records whose field is absent or not an array pass through unchanged.
        case _ => doc
    }

  def getValue(bv: BsonValue, valueField: String): Option[BsonValue] =
    bv match
      case doc: BsonDocument => BsonETL.get(ETLRecord(doc), valueField)
      // Elements that are not documents give None, so run drops them.
      case _                 => None

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(err => error(step, err), info => from => run(info)(from))
