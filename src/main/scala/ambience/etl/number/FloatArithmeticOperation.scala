/*
 * Applies a binary numeric operation, supplied by each subclass, between one record field and a
 * configured constant, and writes the result to an output field. The settings live in the step's
 * JSON as Info: buildPanel shows them, savePanel stores them, and build decodes them again to wire
 * run into the flow. Records that lack the field or hold null pass through unchanged. Non-numeric
 * values and failed operations are logged.
 */
package ambience.etl.number

import ambience.etl.*
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.bson.BsonETL
import ambience.panel.Panel
import cats.implicits.catsSyntaxEither
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.{Decoder, Encoder, HCursor, Json}
import io.circe.syntax.given
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonDecimal128

abstract class FloatArithmeticOperation extends PanelBuilder with LoggingHelper2:
  case class Info(field : String = "", output : String = "", value : String = "0")

  object Info:
    implicit val encoder : Encoder[Info] = a =>
      Json.obj(
        ("field", Json.fromString(a.field)),
        ("output", Json.fromString(a.output)),
        ("value", Json.fromString(a.value))
      )
    implicit val decoder : Decoder[Info] = (c : HCursor) =>
      for {
        field <- c.downField("field").as[String]
        output <- c.downField("output").as[String]
        // a missing or non-string value falls back to "0"
        value <- Right(c.downField("value").as[String].getOrElse("0"))
      } yield {
        Info(field, output, value)
      }

  val categoryType : String

  /**
   * A Left message is passed to logRecord together with the record, so a failed operation is
   * logged per record.
   */
  def operation(lhs : BsonNumber, rhs : BsonNumber) : Either[String, BsonNumber]

  override def buildPanel(cxt : Context, step : ETLStep) : Task[Panel] =
    // If the stored JSON does not decode, the panel opens with default Info: empty names and a
    // value of "0".
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.double("value", "Value", info.value, true)
    val output = PanelItem.text("output", "Output", info.output)

    Task(Panel(List(field, value, output)))

  def savePanel(cxt : Context, step : ETLStep, results : Json) : Task[Either[String, ETLStep]] =
    // Encoding the decoded Info again means a stored step always carries all three keys, with a
    // missing value filled in as "0".
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt : Builder.Context)(info : Info)(from : Observable[ETLRecord]) : Observable[ETLRecord] =
    from.mapEval { doc =>
      // A record without the field is emitted unchanged, so the step is a no-op for it.
      if !doc.contains(info.field) then Task.now(doc)
      else
        FieldValue.getBsonFieldValue(doc, info.field) match
          case FieldValue.Illegal =>
            cxt.logRecord(doc, LogMessage.Error(s"Field:${info.field} is not numerical"))
          case FieldValue.Null =>
            Task.now(doc)
          case FieldValue.Number(value) =>
            // When safeFieldName yields no name, the result overwrites the source field.
            val outField = ambience.etl.Util.safeFieldName(info.output).getOrElse(info.field)
            // The constant is parsed from its string form as a Decimal128 for each record.
            operation(value, BsonDecimal128(info.value)) match
              case Left(msg) => cxt.logRecord(doc, LogMessage.Error(msg))
              case Right(v) => Task.now(BsonETL.put(doc, outField, v))
    }

  /**
   * A decode failure becomes a BuildError through error, so a malformed configuration stops the
   * build.
   */
  def build(cxt : Builder.Context, step : ETLStep) : Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      error(step, _),
      info => run(cxt)(info)
    )
