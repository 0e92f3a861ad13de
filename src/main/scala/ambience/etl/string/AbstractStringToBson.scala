package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonString, BsonValue}

/**
 * Base of the steps that turn a string field into a value, written to output (the field when output is not given).
 * A record without the field passes unchanged; a non-string value is logged and the record passes.
 */
abstract class AbstractStringToBson extends PanelBuilder:
  case class Info(field: String = "", output: String = "")

  def transformToBson(fieldValue: String): BsonValue

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(StringStep.onString(cxt, info.field, info.output, _)(transformToBson))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "Field", info.field), PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

/** Base of the steps that transform a string field with a value given in the step (a prefix, a suffix...). */
abstract class AbstractStringWithValueTransform extends PanelBuilder:
  case class Info(field: String = "", value: String = "", output: String = "")

  def valueLabel: String
  def transform(fieldValue: String, value: String): String

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(StringStep.onString(cxt, info.field, info.output, _)(s => BsonString(transform(s, info.value))))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("value", valueLabel, info.value),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

/** Base of the steps that test a string field against a value given in the step, the result a boolean. */
abstract class AbstractStringToBoolean extends PanelBuilder:
  case class Info(field: String = "", value: String = "", output: String = "")

  def valueLabel: String
  def transform(info: Info, fieldValue: String): Boolean

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(StringStep.onString(cxt, info.field, info.output, _)(s => org.bson.BsonBoolean(transform(info, s))))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("value", valueLabel, info.value),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

/** Base of the steps that keep only the records whose string field passes a test; the others are dropped. */
abstract class AbstractStringFilter extends PanelBuilder:
  case class Info(field: String = "", value: String = "")

  def valueLabel: String
  def test(info: Info)(fieldValue: String): Boolean

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(info))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.filter(doc => BsonETL.get(doc, info.field).collect { case s: BsonString => s.getValue }.exists(test(info)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "Field", info.field), PanelItem.text("value", valueLabel, info.value))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

object StringStep:
  /** The value made from the record's string field, into output (the field when output is not given). */
  def onString(cxt: Builder.Context, field: String, output: String, doc: ETLRecord)(f: String => BsonValue): Task[ETLRecord] =
    BsonETL.get(doc, field) match
      case Some(s: BsonString) => Task.now(BsonETL.put(doc, Util.safeFieldName(output).getOrElse(field), f(s.getValue)))
      case Some(x)             => cxt.logRecord(doc, LogMessage.Debug(s"$field contains $x. A string is expected"))
      case None                => Task.now(doc)
