/*
 * Enables user accounts as an ETL step: the privilege check runs once per stream, then each
 * record's user id is resolved, looked up, and the user's document is updated so "enabled" is true
 * and "lastModified" is stamped. Every record passes through, marked with "success" and, on
 * failure, an "error" message, and each update attempt is written to the audit log.
 */
package ambience.etl.amb

import scala.util.{Left, Right}

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, PrivilegeHelper}
import ambience.etl.Builder.Context
import ambience.etl.amb.AmbienceCategory.{userCollectionT, userDB}
import ambience.module.UserDB
import UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexFilter, CodexUpdate}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}

object EnableUser extends Builder {
  val stepType = ETLStepType("amb.EnableUser")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    Right(from => run(cxt)(from))
  }

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = 
    // The privilege check runs once per subscription, not per record; without the privilege each
    // record is passed on as failed rather than failing the stream.
    Observable.fromTask(hasModUsers(cxt)).flatMap { ok =>
    from.flatMap { doc =>
      if (ok) Observable.fromTask(run(cxt, doc))
      else    Observable(withStatus(doc, Left("Insufficient privileges")))
    }}

  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]) =
    error match {
      // A Left leaves the record's success false with its message; a Right only sets success true.
      case Left(msg)   => doc.updated("success" -> false, "error" -> msg)
      case Right(_)    => doc.updated("success" -> true)
    }

  def hasModUsers(cxt: Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-users").map(_.isDefined)

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] =
    UserHelper.getUserId(doc) match {
      case Right(id) => 
        // Looking the user up first lets a success audit entry carry the user's name.
        userDB.getUserById(id.getValue.toHexString).flatMap {
          case Some(user) => enableUser(cxt, doc, user, id)
          case None => 
            Task.now(withStatus(doc, Left("Enable failed (userId not found)")))
        }
      case Left(msg) => 
        Task.now(withStatus(doc, Left(msg)))
    }

  def enableUser(cxt: Context, doc: ETLRecord, user: User, id: BsonObjectId): Task[ETLRecord] = {
    val updates = CodexUpdate.Combine(Seq(
      CodexUpdate.Set("enabled", BsonBoolean(true)),
      CodexUpdate.CurrentTimestamp("lastModified")))

    userCollectionT.flatMap { userCltn =>
      userCltn.updateOneT(CodexFilter.Eq("_id", id), updates)
        .map {
          // This tests matchedCount, so a user who is already enabled still counts as a success.
          case result if result.matchedCount == 1L => 
            logSuccess(cxt, withStatus(doc, Right(id)), user)
          case _ =>
            logFailure(cxt, withStatus(doc, Left("Enable failed (userId not found)")), id)
        }.onErrorRecover {
          case x => logFailure(cxt, withStatus(doc, Left(s"Enable failed: ${x}")), id)
        }
    }
  }

  lazy val auditAppender = Elixir.get[AuditAPI.AuditAppender]
  lazy val auditComponent = AuditAPI.Component("etl", stepType)

  def logSuccess(cxt: Context, doc: ETLRecord, user: User): ETLRecord = {
    auditAppender.append(AuditAPI.AuditMessage(cxt.user.name, auditComponent,
      AuditAPI.Success(user.id, "Enabled", Some(user.name))))
    doc
  }

  def logFailure(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    // This reads back the message withStatus wrote, so the status must be set first; a missing
    // error is logged as an empty string.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditAPI.AuditMessage(cxt.user.name, auditComponent,
      AuditAPI.Failure(id.getValue.toHexString, "Enable", Some(error))))
    doc
  }
}
