/*
 * Sets the email of an identity whose name matches a field in each ETL record. An Info value names
 * the two record fields: a two-field text panel edits it, and build decodes it again. run checks
 * the user's mod-identity privilege once, then for each record reads both strings, updates the
 * identity collection and marks the record with success and error fields. Records already marked
 * success false pass through with a warning, and every update attempt is written to the audit log.
 */
package ambience.etl.amb

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Warn
import com.alvator.codex.{CodexFilter, CodexUpdate}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBoolean
import org.mongodb.scala.bson.BsonString

object SetIdentityEmail extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("amb.SetIdentityEmail")

  /**
   * Lazy, so the Elixir lookup happens on the first audit write.
   */
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent: Component = Component("etl", stepType)

  final case class Info(nameField: String = "name", emailField: String = "email")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Config that fails to decode falls back to Info(), so the panel opens with "name" and
    // "email".
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val nameField = PanelItem.text("nameField", "Name Field", info.nameField)
    val emailField = PanelItem.text("emailField", "Email Field", info.emailField)
    Task(Panel(List(nameField, emailField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes Left with circe's message.
    results.as[Info].bimap(_.message, { info =>
      step.copy(json = info.asJson)
    })
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Unlike buildPanel there is no fallback here: bad config is reported through error(step).
    step.json.as[Info].bimap(error(step), { info =>
      (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    })
  }

  // Records are only processed when the user holds the mod-identity privilege
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord])
        : Observable[ETLRecord] = for {
    // Evaluated once before records flow. When false, each record is still emitted, marked as
    // failed, rather than dropped.
    ok <- Observable.fromTask(hasModIdentity(cxt))
    doc <- from
    out <- if (ok) Observable.fromTask(run(cxt, info, doc))
           else Observable(withStatus(doc, Left("Insufficient privileges")))
  } yield out

  def withStatus(doc: ETLRecord, error: Either[String, Unit]): ETLRecord = error match {
    // The message stored under "error" is what logFailure later reads back for the audit entry.
    case Left(msg) => doc.updated("success" -> false, "error" -> msg)
    case Right(_)  => doc.updated("success" -> true)
  }

  def hasModIdentity(cxt: Builder.Context): Task[Boolean] = Task.now {
    cxt.user.privileges.contains("mod-identity")
  }

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] =
    // Only an explicit BsonBoolean false skips; a missing or non-boolean success field runs the
    // update.
    doc.get[BsonBoolean]("success").map(_.getValue) match {
      case Some(false) => cxt.logRecord(doc, Warn("Success is false, skipping this step"))
      case _ => doRun(cxt, info, doc)
    }

  def doRun(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val name = getString(doc, info.nameField)
    val email = getString(doc, info.emailField)

    (name, email) match {
      case (Some(n), Some(e)) => setEmail(cxt, doc, n, e)
      case (Some(_), None)    => Task.now(withStatus(doc, Left(s"No string ${info.emailField} found")))
      // The name is checked first, so when both fields are absent the error names the name field.
      case (None, _)          => Task.now(withStatus(doc, Left(s"No string ${info.nameField} found")))
    }
  }

  def setEmail(cxt: Builder.Context, doc: ETLRecord, name: String, email: String)
      : Task[ETLRecord] = {
    val filter = CodexFilter.Eq("name", BsonString(name))
    val update = CodexUpdate.Set("email", BsonString(email))

    val task = for {
      userCltn <- AmbienceCategory.identityCollectionT
      reply <- userCltn.updateOneT(filter, update)
    } yield {
      // Exactly one modified document counts as success; a count of 0 is logged as "Identity not
      // found".
      if (reply.modifiedCount == 1) logSuccess(cxt, withStatus(doc, Right(())), name, email)
      else logFailure(cxt, withStatus(doc, Left("Identity not found")), name)
    }
    // Errors from the collection lookup or the update become a failed record instead of failing
    // the stream.
    task.onErrorRecover { case e =>
      logFailure(cxt, withStatus(doc, Left(s"SetEmail failed: $e")), name)
    }
  }

  def getString(doc: ETLRecord, name: String): Option[String] = {
    BsonETL.get(doc, name) match {
      // Non-string values, such as an int, count as absent.
      case Some(bs: BsonString) => Some(bs.getValue)
      case _ => None
    }
  }

  def logSuccess(cxt: Builder.Context, doc: ETLRecord, name: String, email: String): ETLRecord = {
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Success(name, "SetEmail", Some(email))))
    doc
  }

  def logFailure(cxt: Builder.Context, doc: ETLRecord, name: String): ETLRecord = {
    // Falls back to "" when the record has no string error.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Failure(name, "SetEmail", Some(error))))
    doc
  }
}
