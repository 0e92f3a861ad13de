package ambience.etl.number

import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonInt64

/**
 * Base of the long steps that apply an operation to a field and a fixed value (given as text, which must be a
 * long): operation(value, field value), written to output (the field when output is not given).
 */
abstract class LongArithmeticOperation extends PanelBuilder with LoggingHelper2:
  case class Info(field: String = "", output: String = "", value: String = "0")

  def operation(value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].leftMap(error(step, _)).flatMap { info =>
      info.value.trim.toLongOption match
        case Some(value) => Right(run(cxt)(info, value))
        case None        => Left(BuildError(s"${stepType.id}: ${info.value} is not a long value", Some(step)))
    }

  def run(cxt: Builder.Context)(info: Info, value: Long)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    ArithmeticOperation.run(cxt, info.field, info.output, from)(n => operation(BsonInt64(value), n))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.long("value", "Value", info.value, true),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
