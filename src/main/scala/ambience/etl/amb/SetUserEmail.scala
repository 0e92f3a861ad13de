/*
 * Sets the email of an existing user for each record passing through an ETL flow, taking the user
 * name and email from configurable record fields. The panel methods read and write that field
 * configuration as the step's JSON. build decodes the configuration and returns the
 * record-processing flow. Each outcome is stored on the record as success and error fields and
 * sent to the audit appender.
 */
package ambience.etl.amb

import com.alvator.api.AuditAPI._
import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.{None => _, _}
import com.alvator.arch.Elixir
import com.alvator.codex._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._

object SetUserEmail extends PanelBuilder {
  val stepType = ETLStepType("amb.SetUserEmail")

  final case class Info(nameField: String = "name", emailField: String = "email")

  lazy val auditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent = Component("etl", stepType)


  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to the default field names "name" and "email"
    // rather than failing panel construction.
    val info = step.json.as[Info].toOption getOrElse Info()
    val nameField = PanelItem.text("nameField", "Name Field", info.nameField)
    val emailField = PanelItem.text("emailField", "Email Field", info.emailField)
    Task(Panel(List(nameField, emailField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info] bimap (_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; otherwise run is partially applied to the decoded
    // Info, leaving a function from the input record stream to the output stream.
    step.json.as[Info] bimap (error(step, _), info => run(cxt)(info) _)

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = for {
    // The privilege check runs once, before any record is consumed. When it is false, every record
    // is passed on with success=false and the privileges error, without touching the user
    // collection.
    ok <- Observable.fromTask(AddUser.hasModUsers(cxt))
    doc <- from
    out <- if (ok) Observable.fromTask(run(cxt, info, doc))
      else Observable(withStatus(doc, "Insufficient privileges".asLeft))
  } yield out

  def withStatus(doc: ETLRecord, error: Either[String, Unit]): ETLRecord = error match {
    case Left(msg) => doc.updated("success" -> false, "error" -> msg)
    case Right(_) => doc.updated("success" -> true)
  }

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] =
    // Only an explicit BsonBoolean false skips the step. A missing or non-boolean success field
    // lets the record proceed.
    if (doc.get[BsonBoolean]("success") map (_.getValue) contains false)
      cxt.logRecord(doc, Warn("Success is false, skipping this step"))
    else doRun(cxt, info, doc)

  def doRun(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] =
    getString(doc, info.nameField) match {
      case Some(name) => getString(doc, info.emailField) match {
        case Some(email) => setEmail(cxt, doc, name, email)
        case None => Task.now(withStatus(doc, s"No string ${info.emailField} found".asLeft))
      }
      case None => Task.now(withStatus(doc, s"No string ${info.nameField} found".asLeft))
    }

  def setEmail(cxt: Builder.Context, doc: ETLRecord, name: String, email: String): Task[ETLRecord] = {
    val filter = CodexFilter.Eq("name", new BsonString(name))
    val update = CodexUpdate.Set("email", new BsonString(email))

    val task = AmbienceCategory.userCollectionT flatMap (userCltn => userCltn updateOneT (filter, update))

    task map {reply =>
      // Only exactly one modified user counts as success. Any other count, including zero when no
      // user has that name, is recorded as "User not found", and exceptions from the update are
      // recorded as failures too.
      if (reply.modifiedCount == 1)
        logSuccess(cxt, withStatus(doc, ().asRight), name, email)
      else logFailure(cxt, withStatus(doc, "User not found".asLeft), name)
    } onErrorRecover {case ex => logFailure(cxt, withStatus(doc, s"SetEmail failed: $ex".asLeft), name)}
  }

  def getString(doc: ETLRecord, name: String): Option[String] =
    BsonETL.get(doc, name) match {
      // A non-string value, such as a number in the name field, is treated like a missing field.
      case Some(x: BsonString) => Some(x.getValue)
      case _ => None
    }

  def logSuccess(cxt: Builder.Context, doc: ETLRecord, name: String, email: String): ETLRecord = {
    auditAppender append AuditMessage(cxt.user.name, auditComponent, Success(name, "SetUserEmail", Some(email)))
    doc
  }

  def logFailure(cxt: Builder.Context, doc: ETLRecord, name: String): ETLRecord = {
    // Reads back the message that withStatus stored just before this call, so the audit entry
    // carries the same error text as the record.
    val error = (doc.get[BsonString]("error") map (_.getValue)) getOrElse ""
    auditAppender append AuditMessage(cxt.user.name, auditComponent, Failure(name, "SetUserEmail", Some(error)))
    doc
  }
}
