package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNumber

/**
 * Base of the steps that combine two numeric fields of a record (field1 op field2) into output (field1 when output
 * is not given). A record missing field1 or field2, or holding a null there, passes unchanged; a non-numeric value
 * or a failed operation is logged against the record.
 */
abstract class ArithmeticFieldOperation extends PanelBuilder with LoggingHelper2:
  case class Info(field1: String = "", field2: String = "", output: String = "")

  val categoryType: String

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      if !doc.contains(info.field1) || !doc.contains(info.field2) then Task.now(doc)
      else
        (FieldValue.getBsonFieldValue(doc, info.field1), FieldValue.getBsonFieldValue(doc, info.field2)) match
          case (FieldValue.Number(v1), FieldValue.Number(v2)) =>
            fieldOperation(v1, v2) match
              case Left(msg) => cxt.logRecord(doc, LogMessage.Error(msg))
              case Right(v)  => Task.now(BsonETL.put(doc, Util.safeFieldName(info.output).getOrElse(info.field1), v))
          case (FieldValue.Illegal, _) | (_, FieldValue.Illegal) =>
            cxt.logRecord(doc, LogMessage.Error(s"Fields ${info.field1} and ${info.field2} must be numerical ($categoryType)"))
          case _ => Task.now(doc)
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field1", "Field 1", info.field1),
      PanelItem.text("field2", "Field 2", info.field2),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
