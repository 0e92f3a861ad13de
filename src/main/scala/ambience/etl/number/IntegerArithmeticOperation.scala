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
import org.mongodb.scala.bson.BsonInt32

/**
 * Base of the integer steps that apply an operation to a field and a fixed value: operation(value, field value),
 * written to output (the field when output is not given). Nulls and records without the field pass unchanged; a
 * non-integer value or an overflow is logged against the record.
 */
abstract class IntegerArithmeticOperation extends PanelBuilder with LoggingHelper2:
  case class Info(field: String = "", output: String = "", value: Int = 0)

  def operation(value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    ArithmeticOperation.run(cxt, info.field, info.output, from)(n => operation(BsonInt32(info.value), n))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.integer("value", "Value", info.value, true),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

/** The per-record part of the number steps (the integer and long operations with a fixed value, the roundings). */
object ArithmeticOperation:
  def run(cxt: Builder.Context, field: String, output: String, from: Observable[ETLRecord])
         (op: BsonNumber => Either[String, BsonNumber]): Observable[ETLRecord] =
    from.mapEval(onNumber(cxt, field, output, _)((n, _) => op(n)))

  /** The result of f on the record's number into output; the record unchanged when the field is missing or null. */
  def onNumber(cxt: Builder.Context, field: String, output: String, doc: ETLRecord)
              (f: (BsonNumber, ETLRecord) => Either[String, BsonNumber]): Task[ETLRecord] =
    if !doc.contains(field) then Task.now(doc)
    else FieldValue.getBsonFieldValue(doc, field) match
      case FieldValue.Illegal => cxt.logRecord(doc, LogMessage.Error(s"Field:$field is not numerical"))
      case FieldValue.Null    => Task.now(doc)
      case FieldValue.Number(n) =>
        scala.util.Try(f(n, doc)).toEither.leftMap(_.toString).flatten match
          case Left(msg) => cxt.logRecord(doc, LogMessage.Error(msg))
          case Right(v)  => Task.now(BsonETL.put(doc, Util.safeFieldName(output).getOrElse(field), v))
