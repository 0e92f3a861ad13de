/*
 * Runs an ETL step that reads a secret name from a configured field of each record, fetches that
 * secret for the building user, and writes it back into the record. The Info config is edited
 * through the panel methods and decoded again in build, which wraps run as the record flow. run
 * writes the encrypted value into the secret field and an expiry timestamp into the cache field,
 * each only when that field name is set. It appends an audit entry for a found secret, and a
 * failed one when the name field is absent or not a string.
 */
package ambience
package secrets
package etl

import ambience.api.Secrets
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditMessage, Component}
import com.alvator.arch.{Crypt, Elixir}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt64, BsonString}

object ReadSecretField extends PanelBuilder {
  //Reads a Secret by Name into a field

  val stepType: ETLStepType = ETLStepType("secrets.ReadSecretField")

  final case class Info(nameField: String = "", secret: String = "", cache: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unparseable step JSON falls back to empty fields so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val nameField = PanelItem.text("nameField", "Name Field", info.nameField)
    val secret = PanelItem.text("secret", "Secret Result", info.secret)
    val cache = PanelItem.text("cache", "Cache Until Result", info.cache)
    Task(Panel(nameField::secret::cache::Nil))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes a Left with the circe message; otherwise the step's json is
    // replaced by the re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  override def explain(step: ETLStep): Task[Option[String]] = Task {
    for {
      info <- step.json.as[Info].toOption
    } yield {
      s"""Read Secret using the name from field <pre>${info.nameField}</pre> into field <pre>${info.secret}</pre>."""
    }
  }

  /**
   * Looked up on first access, not when the object initialises.
   */
  lazy val api: Secrets = Elixir.get[Secrets]
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val AuditComponent = Component("secrets", "etl-read-secret-field")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A bad config is reported as a BuildError at build time, before any record flows.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => from => run(cxt)(info)(from)
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => BsonETL.get(doc, info.nameField) match {
        // A missing secret (None) leaves the record unchanged and appends no audit entry.
        case Some(name: BsonString) => api.getSecret(cxt.user, name.getValue).map {
          case None => doc
          case Some(secret) => {
            // An empty secret field name skips writing the value, yet the cache timestamp can
            // still be written.
            val docA = if(info.secret.nonEmpty) BsonETL.put(doc, info.secret, BsonString(Crypt.encrypt(secret.value))) else doc
            if(info.cache.nonEmpty) {
              val auditMsg = AuditMessage(cxt.user.name, AuditComponent, Action(true, (doc.get[BsonString]("_id") map {_.getValue}).getOrElse("Unknown"),  "Read",
                Some(name.getValue)))
              auditAppender.append(auditMsg)
              // Expiry is in epoch milliseconds: cacheSecs 300 at time T gives T + 300000.
              BsonETL.put(docA, info.cache,
                BsonInt64(System.currentTimeMillis() + 1000L * secret.cacheSecs))
            } else {
              val auditMsg = AuditMessage(cxt.user.name, AuditComponent, Action(true, (doc.get[BsonString]("_id") map {_.getValue}).getOrElse("Unknown"),  "Read",
                Some(name.getValue)))
              auditAppender.append(auditMsg)
              docA
            }
          }
        }
        // Covers a missing name field or a non-string value; the record passes through unchanged.
        case _ => {
          val auditMsg = AuditMessage(cxt.user.name, AuditComponent, Action(false,
            "Unknown", "Read", Some("Unknown")))
          auditAppender.append(auditMsg)
          Task.now(doc)
        }
      })
}
