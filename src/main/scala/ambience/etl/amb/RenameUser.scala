/*
 * Renames users in the user collection as an ETL step that processes one record at a time. The
 * panel methods read and write the two source field names as Info inside the step JSON, and build
 * decodes that Info into a flow through run. The privilege check happens once per flow. Each
 * record then has its old and new names read from the configured fields and the matching user
 * updated by name. The record is marked with success or error, and an audit entry is written.
 */
package ambience
package etl
package amb

import ambience.bson.BsonETL
import ambience.etl.serverui.{ PanelBuilder, PanelItem }
import ambience.panel.Panel
import cats.implicits._
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditMessage
import com.alvator.arch.{ Elixir, LogMessage }
import com.alvator.codex.{ CodexFilter, CodexUpdate }
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBoolean
import org.mongodb.scala.bson.BsonString

object RenameUser extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("amb.RenameUser")

  final case class Info(oldNameField: String = "oldName",
                        newNameField: String = "newName")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON does not decode, the panel shows the default field names, oldName and
    // newName.
    val info = step.json.as[Info].toOption getOrElse Info()
    val oldName = PanelItem.text("oldNameField", "Old Name Field", info.oldNameField)
    val newName = PanelItem.text("newNameField", "New Name Field", info.newNameField)
    Task(Panel(List(oldName, newName)))
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure becomes its message string, which rejects the save and leaves the step
    // unchanged.
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info => run(cxt)(info))

  // Records are only renamed when the user holds the mod-users privilege
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without the privilege, no update is attempted and every record passes through with success
    // false and the privileges error.
    Observable.fromTask(hasModUsers(cxt)) flatMap { ok =>
      from flatMap { doc =>
        for {
          out <- if (ok) Observable.fromTask(run(cxt, info, doc))
                 else Observable(withStatus(doc, Left("Insufficient privileges")))
        } yield out
      }
    }

  def withStatus(doc: ETLRecord, error: Either[String, Unit]): ETLRecord =
    error match {
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(_)  => doc.updated("success" -> true)
    }

  def hasModUsers(cxt: Builder.Context): Task[Boolean] =
    Task.now(cxt.user.privileges contains "mod-users")

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    // A record that an earlier step marked with success false passes through with a warning. A
    // missing or non-boolean success lets the rename run.
    doc.get[BsonBoolean]("success") map { _.getValue } match {
      case Some(false) => cxt.logRecord(doc, LogMessage.Warn("Success is false, skipping this step"))
      case _           => doRun(cxt, info, doc)
    }
  }

  def doRun(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val oldName = getString(doc, info.oldNameField)
    val newName = getString(doc, info.newNameField)

    (oldName, newName) match {
      case (Some(o), Some(n)) => rename(cxt, doc, o, n)
      case (Some(_), None) =>
        Task.now(withStatus(doc, Left(s"No string ${info.newNameField} found")))
      case (None, _) =>
        Task.now(withStatus(doc, Left(s"No string ${info.oldNameField} found")))
    }
  }

  import CodexFilter.Eq
  import CodexUpdate.{ Combine, CurrentTimestamp, Set }

  def rename(cxt: Builder.Context, doc: ETLRecord, from: String, to: String): Task[ETLRecord] = {
    val filter = Eq("name", BsonString(from))
    val update = Combine(Set("name", BsonString(to)), CurrentTimestamp("lastModified"))

    (for {
      collection <- AmbienceCategory.userCollectionT
      reply      <- collection updateOneT (filter, update)
    } yield {
      // Only a modified count of exactly 1 counts as a rename. A count of 0 gives "User not
      // found".
      if (reply.modifiedCount == 1)
        logSuccess(cxt, withStatus(doc, Right(())), from, to)
      else
        logFailure(cxt, withStatus(doc, Left("User not found")), from)
    }) onErrorRecover { case e =>
      logFailure(cxt, withStatus(doc, Left(s"Rename failed: $e")), from)
    }
  }

  def getString(doc: ETLRecord, name: String): Option[String] =
    BsonETL.get(doc, name) match {
      // Values that are present but not strings count as missing.
      case Some(bs: BsonString) => Some(bs.getValue)
      case _                    => None
    }

  /**
   * The appender is looked up lazily, on the first audit message.
   */
  lazy val auditAppender: AuditAPI.AuditAppender = Elixir.get[AuditAPI.AuditAppender]
  lazy val auditComponent: AuditAPI.Component = AuditAPI.Component("etl", stepType)

  def logSuccess(cxt: Builder.Context, doc: ETLRecord, from: String, to: String): ETLRecord = {
    auditAppender append AuditMessage(cxt.user.name, auditComponent,
      AuditAPI.Success(from, "Renamed", Some(to)))
    doc
  }

  def logFailure(cxt: Builder.Context, doc: ETLRecord, from: String): ETLRecord = {
    // Reads the error that withStatus just wrote, falling back to an empty string.
    val error = doc.get[BsonString]("error") map { _.getValue } getOrElse ""
    auditAppender append AuditMessage(cxt.user.name, auditComponent,
      AuditAPI.Failure(from, "Rename", Some(error)))
    doc
  }
}
