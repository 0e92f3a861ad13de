package ambience
package etl
package compare

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonBoolean

/**
 * Base of the steps that compare two fields of a record (field1 against field2) and store the boolean result in
 * resultField; a record lacking either field gets false. A blank result field lets records pass unchanged.
 */
abstract class CompareFieldsStep extends PanelBuilder:
  case class Info(field1: String = "", field2: String = "", resultField: String = "")

  def compare(lhs: BsonValue, rhs: BsonValue): Boolean

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(info))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if info.resultField.isEmpty then from
    else from.map { doc =>
      val result = (BsonETL.get(doc, info.field1), BsonETL.get(doc, info.field2)).mapN(compare).getOrElse(false)
      BsonETL.put(doc, info.resultField, BsonBoolean(result))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field1", "Field 1", info.field1),
      PanelItem.text("field2", "Field 2", info.field2),
      PanelItem.text("resultField", "Result Field", info.resultField))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
