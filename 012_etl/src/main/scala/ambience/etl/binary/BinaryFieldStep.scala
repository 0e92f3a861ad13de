package ambience.etl.binary

import java.nio.charset.StandardCharsets

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString, BsonValue}

/**
 * A binary step: the value of `field` turned into the `output` field (the field itself when no output is given),
 * with one setting `value` where the step has one (`valueLabel`). A record whose field is missing or cannot be
 * turned is logged and passed on unchanged.
 */
abstract class BinaryFieldStep extends PanelBuilder {

  final case class Info(field: String = "bytes", output: String = "", value: String = "")

  def valueLabel: Option[String] = None

  def transform(info: Info, doc: ETLRecord, v: BsonValue): Either[String, BsonValue]

  /** The settings as the stream uses them (a step may resolve its value once, before the first record). */
  def prepare(cxt: Builder.Context, info: Info): Task[Info] = Task.now(info)

  // Settings left out take their defaults.
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("output", "Output Field", info.output)) ++
      valueLabel.map(PanelItem.text("value", _, info.value))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.fromTask(prepare(cxt, info)).flatMap { info =>
      val output = if (info.output.trim.isEmpty) info.field else info.output
      from.mapEval { doc =>
        BsonETL.get(doc, info.field).toRight(s"Missing ${info.field}").flatMap(transform(info, doc, _)) match {
          case Right(v)  => Task.now(BsonETL.put(doc, output, v))
          case Left(msg) => cxt.logRecord(doc, LogMessage.Warn(s"${stepType.id}: $msg"))
        }
      }
    }

  /** The bytes of a binary value, or of a string in UTF-8. */
  def bytes(v: BsonValue): Either[String, Array[Byte]] = v match {
    case b: BsonBinary => Right(b.getData)
    case s: BsonString => Right(s.getValue.getBytes(StandardCharsets.UTF_8))
    case _             => Left(s"Not bytes: ${v.getBsonType}")
  }

  def attempt[A](a: => A): Either[String, A] = Either.catchNonFatal(a).leftMap(_.toString)
}
