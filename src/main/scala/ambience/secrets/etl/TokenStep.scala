package ambience.secrets.etl

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * What the token steps share. A field's value is replaced by a token, the HMAC-SHA256 of the value keyed by the
 * named secret; the collection "Secret-Tokens" keeps `{_id: token, secret, value}` with the value encrypted, so that
 * LookupToken gives it back and DeleteToken forgets it. The user running the chain must be allowed to read the secret.
 */
trait TokenStep extends PanelBuilder with LoggingHelper2 {
  import TokenStep._

  def label: String

  /** Runs on each record that holds a string in the field, with the field's value and its token. */
  def onValue(cxt: Builder.Context, info: Info, doc: ETLRecord, value: String, token: String): Task[ETLRecord]

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    SecretsCategory.getSecretChoices(cxt.user).map { choices =>
      Panel(List(PanelItem.select("secret", "Secret", Json.fromString(info.secret), choices),
        PanelItem.text("field", "Field", info.field)))
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  override def explain(step: ETLStep): Task[Option[String]] =
    Task(step.json.as[Info].toOption.map(info => s"$label <pre>${info.field}</pre> with secret <pre>${info.secret}</pre>."))

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info => run(cxt, info))

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.fromTask(SecretsCategory.getSecret(cxt.user, info.secret)).flatMap {
      case Left(lm) => Observable.raiseError(new IllegalStateException(lm.msg))
      case Right(key) =>
        from.mapEval { doc =>
          BsonETL.get(doc, info.field) match {
            case Some(s: BsonString) => onValue(cxt, info, doc, s.getValue, tokenOf(key.value, s.getValue))
            case _ => cxt.logRecord(doc, LogMessage.Warn(s"No text in field ${info.field}"))
          }
        }
    }
}

object TokenStep {
  final case class Info(secret: String = "", field: String = "")

  def tokenOf(key: String, value: String): String = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"))
    Base64.getUrlEncoder.withoutPadding.encodeToString(mac.doFinal(value.getBytes("UTF-8")))
  }
}
