/*
 * Defines an ETL step that, for each record in a stream, looks up a named secret for the running
 * user and writes it encrypted into a configured field, optionally adding a cache-expiry time in
 * another field. The step's settings are kept as JSON on the step. They are edited through a
 * three-field panel, saved back by savePanel and decoded by build, which hands them to run. A
 * missing secret is audited as a failed read, and a found one as a successful read keyed by the
 * record's _id.
 */
package ambience.secrets.etl

import cats.implicits._
import ambience.api.Secrets
import ambience.etl.ETLStepType
import ambience.etl.serverui.{PanelItem, PanelBuilder}
import ambience.panel.Panel
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.api.AuditAPI.Component
import com.alvator.arch.{Crypt, Elixir, LogMessage, LoggingHelper2}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonString => JBsonString}
import org.mongodb.scala.bson.{BsonInt64, BsonString}

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}

object ReadSecret extends PanelBuilder with LoggingHelper2 {

  /**
   * An empty secret or cache field means that field is not written.
   */
  final case class Info(name: String = "", secret: String = "", cache: String = "")

  val stepType = ETLStepType("secrets.ReadSecret")

  lazy val auditAppender = Elixir.get[AuditAppender]

  lazy val AuditComponent = Component("secrets", "etl-read-secret")

  lazy val api = Elixir.get[Secrets]

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that does not decode falls back to the default Info, so the panel still opens with
    // blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val name   = PanelItem.text("name", "Name", info.name)
    val secret = PanelItem.text("secret", "Secret Result", info.secret)
    val cache  = PanelItem.text("cache", "Cache Until Result", info.cache)

    Task(Panel(List(name, secret, cache)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure becomes its message in Left; on success the step's json is replaced with
    // the re-encoded Info.
    results.as[Info].bimap(
      err  => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  override def explain(step: ETLStep): Task[Option[String]] = Task {
    for {
      // Yields None when the step JSON does not decode as Info.
      info <- step.json.as[Info].toOption
    } yield (
      s"Read Secret <pre>${info.name}</pre> " +
      s"into field <pre>${info.secret}</pre>."
    )
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Decoding errors become a BuildError through error(step). run is partially applied, so the
    // resulting flow only awaits the input Observable.
    step.json.as[Info].bimap(
      error(step),
      info => run(cxt)(info) _
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval { doc =>
      api.getSecret(cxt.user, info.name).flatMap {
        // A missing secret does not fail the stream: the record goes to cxt.logRecord with a
        // warning.
        case None =>
          val action = AuditAPI.Action(false, info.name, "Read", Some(info.name))
          val auditMsg = AuditAPI.AuditMessage(cxt.user.name, AuditComponent, action)
          auditAppender.append(auditMsg)
          cxt.logRecord(doc, LogMessage.Warn(s"Secret ${info.name} not found"))
        case Some(secret) =>
          // the secret value is stored encrypted in the record
          val docA = if (info.secret.nonEmpty) BsonETL.put(doc, info.secret, BsonString(Crypt.encrypt(secret.value)))
          else doc

          if (info.cache.nonEmpty) {
            // Records without a string _id are audited under "Unknown".
            val action = AuditAPI.Action(true, doc.get[JBsonString]("_id").map(_.getValue).getOrElse("Unknown"), "Read",
              Some(info.name))
            val auditMsg = AuditAPI.AuditMessage(cxt.user.name, AuditComponent, action)
            auditAppender.append(auditMsg)
            // expiry time in epoch millis
            Task.now(
              BsonETL.put(docA, info.cache, BsonInt64(System.currentTimeMillis + 1000L * secret.cacheSecs))
            )
          }
          else {
            val action = AuditAPI.Action(true, doc.get[JBsonString]("_id").map(_.getValue).getOrElse("Unknown"), "Read",
              Some(info.name))
            val auditMsg = AuditAPI.AuditMessage(cxt.user.name, AuditComponent, action)
            auditAppender.append(auditMsg)
            // Without a cache field, the record goes on with only the secret field added, if one
            // is set.
            Task.now(docA)
          }
      }
    }
  }

}
