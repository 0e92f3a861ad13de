package ambience.etl.json

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, InfoStep}
import ambience.etl.serverui.PanelItem
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue

/**
 * A JSON step on one field: the value of `field` (the whole record when the step allows an empty field and none is
 * given) turned into the `output` field. `secret` is the key of the JWT steps ("{secret}name" or "{enc}..." are
 * resolved first). A record that cannot be turned is logged and passed on unchanged.
 */
abstract class JsonFieldStep(defaultField: String, defaultOutput: String, hasSecret: Boolean = false)
  extends InfoStep[JsonFieldStep.Info](JsonFieldStep.Info(defaultField, defaultOutput))(deriveCodec) {

  type Info = JsonFieldStep.Info

  def transform(info: Info, v: BsonValue): Either[String, BsonValue]

  def items(info: Info) =
    List(PanelItem.text("field", "Field", info.field), PanelItem.text("output", "Output Field", info.output)) ++
      Option.when(hasSecret)(PanelItem.password("secret", "Secret ({secret}name or {enc}...)", info.secret))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = from => {
    val secret = if (hasSecret) ambience.framework.SecretsUtil.prefixDecrypt(cxt.user, info.secret, false) else Task.now("")
    Observable.fromTask(secret).flatMap { s =>
      val settings = info.copy(secret = s)
      val output   = if (info.output.trim.isEmpty) info.field else info.output
      from.mapEval { doc =>
        val value = if (info.field.trim.isEmpty) Some(doc.toBsonDocument) else BsonETL.get(doc, info.field)
        value.toRight(s"Missing ${info.field}").flatMap(transform(settings, _)) match {
          case Right(v)  => Task.now(BsonETL.put(doc, output, v))
          case Left(msg) => cxt.logRecord(doc, LogMessage.Warn(s"${stepType.id}: $msg"))
        }
      }
    }
  }

  def attempt[A](a: => A): Either[String, A] = Either.catchNonFatal(a).leftMap(_.getMessage)
}

object JsonFieldStep {
  final case class Info(field: String, output: String, secret: String = "")
}
