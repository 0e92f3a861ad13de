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

import scala.math.BigDecimal.RoundingMode.RoundingMode

/**
 * Base of the steps that round a numeric field to a number of decimals in a rounding mode, into output (the field
 * when output is not given). Nulls and records without the field pass unchanged; other values are logged.
 */
abstract class RoundingToDecimalsOperation extends PanelBuilder with LoggingHelper2 with DecimalRounding:
  case class Info(field: String = "", output: String = "", decimals: Int = 0)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(ArithmeticOperation.onNumber(cxt, info.field, info.output, _)((n, _) => Rounding.toDecimals(this, n, info.decimals)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.integer("decimals", "Decimals", info.decimals),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

/** Base of the steps that round a numeric field to the number of decimals held in another field of the record. */
abstract class RoundingToDecimalsFieldOperation extends PanelBuilder with LoggingHelper2 with DecimalRounding:
  case class Info(field: String = "", decimalsField: String = "", output: String = "")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(ArithmeticOperation.onNumber(cxt, info.field, info.output, _) { (n, doc) =>
      FieldValue.getBsonFieldValue(doc, info.decimalsField) match
        case FieldValue.Number(d) if d.isInt32 || d.isInt64 => Rounding.toDecimals(this, n, d.intValue)
        case _ => Left(s"Field ${info.decimalsField} must hold the number of decimals")
    })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("decimalsField", "Decimals Field", info.decimalsField),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

/** Base of the steps that round a numeric field to a whole number (ceiling, floor). */
abstract class RoundingOperation extends PanelBuilder with LoggingHelper2:
  case class Info(field: String = "", output: String = "")

  def mode: RoundingMode
  def operation(value: BigDecimal): BsonNumber
  def valid(fieldValue: BsonNumber): Either[String, Unit]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(ArithmeticOperation.onNumber(cxt, info.field, info.output, _) { (n, _) =>
      valid(n).map(_ => operation(Rounding.toBigDecimal(n).setScale(0, mode)))
    })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "Field", info.field), PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

/** What the two bases that round to decimals share: the rounding mode, the values taken and the result's type. */
trait DecimalRounding:
  def mode: RoundingMode
  def toBsonNumber(value: BigDecimal): BsonNumber
  def valid(fieldValue: BsonNumber): Either[String, Unit]

object Rounding:
  def toBigDecimal(n: BsonNumber): BigDecimal =
    if n.isDouble then BigDecimal(n.doubleValue) else BigDecimal(n.decimal128Value.bigDecimalValue)

  def toDecimals(op: DecimalRounding, n: BsonNumber, decimals: Int): Either[String, BsonNumber] =
    op.valid(n).map(_ => op.toBsonNumber(toBigDecimal(n).setScale(decimals, op.mode)))
