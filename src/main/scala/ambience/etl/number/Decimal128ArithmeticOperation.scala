/*
 * Builds ETL steps that apply an arithmetic operation, defined by each subclass, between a fixed
 * Decimal128 constant and a numeric record field. The step's JSON decodes to Info, which
 * buildPanel turns into form items and savePanel writes back. build decodes the same JSON and
 * returns a flow that passes each record through run. Records that lack the field, or hold null
 * there, pass through unchanged. Non-numeric values and failed operations are logged through the
 * context instead.
 */
package ambience.etl
package number

import ambience.bson.BsonETL
import ambience.etl.number.FieldValue._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import cats.implicits._
import ambience.panel.Panel
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import io.circe.{Decoder, Encoder, HCursor, Json}
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonDecimal128
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/**
  * Base for steps that apply an arithmetic operation between the decimal 'value' and the numeric
  * 'field', storing the result in 'output' (or back in 'field' when 'output' is not usable)
  */

abstract class Decimal128ArithmeticOperation extends PanelBuilder with LoggingHelper2 {
  import PanelBuilder.Context

  case class Info (field: String = "", output: String = "", value: String = "0")

  object Info {
    implicit val encoder: Encoder[Info] = new Encoder[Info]{
      final def apply(a: Info): Json = Json.obj(
        ("field",  Json.fromString(a.field)),
        ("output", Json.fromString(a.output)),
        ("value",  Json.fromString(a.value))
      )
    }

    implicit val decoder: Decoder[Info] = new Decoder[Info]{
      final def apply(c: HCursor): Decoder.Result[Info] =
        for {
          field  <- c.downField("field").as[String]
          output <- c.downField("output").as[String]
          // A missing or non-string value falls back to "0" instead of failing, while field and
          // output must be present for decoding to succeed.
          value  <- Right (c.downField("value").as[String].getOrElse("0"))
        }
        yield {
          Info(field, output, value)
        }
    }
  }

  import Info._

  val categoryType: String

  def operation (value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber]

  override def buildPanel (cxt: Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel opens with a default Info rather than failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.decimal128("value", "Value", info.value, true)
    val output = PanelItem.text("output", "Output", info.output)

    Task (Panel(List(field, value, output)))
  }

  def savePanel (cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task(results.as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    )
  }

  def run (cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      if (!doc.contains(info.field)) Task.now(doc)
      else {
        FieldValue.getBsonFieldValue(doc, info.field) match {
          case Illegal => cxt.logRecord(doc, Error(s"Field:${info.field} is not numerical"))
          case Null    => Task.now (doc)
          case Number(v) =>
            // When safeFieldName yields None for output, the result overwrites the source field
            // itself.
            val outField = ambience.etl.Util.safeFieldName(info.output).getOrElse(info.field)
            // The constant is passed first and the field value second, so subtraction or division
            // subclasses compute constant-op-field.
            operation(BsonDecimal128(info.value), v) match {
              case Left(msg) => cxt.logRecord(doc, Error(msg))
              case Right(v)  => Task.now(BsonETL.put(doc, outField, v))
            }
        }
      }
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure, such as a missing field or output key, becomes a BuildError through
    // error, so no flow is built.
    step.json.as[Info].bimap(
      error(step, _),
      info => (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )
}
