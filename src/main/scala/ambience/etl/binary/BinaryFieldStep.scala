package ambience.etl.binary

import java.nio.charset.StandardCharsets

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, ETLRecord, InfoStep}
import ambience.etl.serverui.PanelItem
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString, BsonValue}

/**
 * A binary step: the value of `field` turned into the `output` field (the field itself when no output is given),
 * with one setting `value` where the step has one (`valueLabel`). A record whose field is missing or cannot be
 * turned is logged and passed on unchanged.
 */
abstract class BinaryFieldStep extends InfoStep[BinaryFieldStep.Info](BinaryFieldStep.Info())(deriveCodec) {

  type Info = BinaryFieldStep.Info

  def valueLabel: Option[String] = None

  def transform(info: Info, doc: ETLRecord, v: BsonValue): Either[String, BsonValue]

  /** The settings as the stream uses them (a step may resolve its value once, before the first record). */
  def prepare(cxt: Builder.Context, info: Info): Task[Info] = Task.now(info)

  def items(info: Info) =
    List(PanelItem.text("field", "Field", info.field), PanelItem.text("output", "Output Field", info.output)) ++
      valueLabel.map(PanelItem.text("value", _, info.value))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = from =>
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

object BinaryFieldStep {
  final case class Info(field: String = "bytes", output: String = "", value: String = "")
}
