/*
 * Runs an ETL step that copies each record's "extraFields" subdocument onto the matching user and
 * sets the user's "lastModified" to the current time. The stream first checks the "mod-users"
 * privilege for the caller. Each record then goes through the user id lookup, the update and an
 * audit entry. Each record is returned with "success" set, and with "error" as well when the step
 * fails. Records are marked as failed rather than dropped, so failures never stop the stream.
 */
package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl.PrivilegeHelper.withPrivilege
import ambience.etl.amb.AmbienceCategory.{userCollectionT, userDB}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}
import com.alvator.arch.Elixir.get
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexUpdate.{Combine, CurrentTimestamp, Set}
import io.circe.parser
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.{BsonDocument, BsonObjectId}

object SetUserExtraFields extends Builder {

  val stepType = ETLStepType("amb.SetUserExtraFields")

  lazy val auditAppender = get[AuditAppender]
  lazy val auditComponent = Component("etl", stepType)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    Right(run(cxt))
  }

  /**
   * The privilege check runs once, before the input is read, and its result applies to every
   * record. Records are processed in order, one after another.
   */
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      ok   <- Observable.fromTask(hasModUsers(cxt))
      doc  <- from
      out  <- if (ok) Observable.fromTask(run(cxt, doc)) else Observable(withStatus(doc, Left("Insufficient privileges")))
    } yield out

  /**
   * Only the Left or Right case matters here; the id in a Right is not stored in the record.
   */
  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord = {
    error match {
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(_)  => doc.updated( "success" -> true)
    }
  }

  def hasModUsers (cxt: Context): Task[Boolean] = withPrivilege(cxt, "mod-users").map(_.isDefined)

  /**
   * A record fails here if its user id cannot be read or if no user has that id.
   */
  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] = {
    UserHelper.getUserId(doc) match {
      case Right(id) =>
        userDB.getUserById(id.getValue.toHexString).flatMap {
          case Some(user) => setUserExtraFields(cxt, doc, user, id)
          case None       => Task.now(withStatus(doc, Left("userId not found")))
        }
      case Left(msg) =>
        Task.now(withStatus(doc, Left(msg)))
    }
  }

  def setUserExtraFields(cxt: Context, doc: ETLRecord, user: User, id: BsonObjectId): Task[ETLRecord] = {
    doc.get[BsonDocument]("extraFields").map(extraFields => {
      val updates = Combine(Set("extraFields", extraFields), CurrentTimestamp("lastModified"))
      userCollectionT.flatMap { userCltn =>
        userCltn.updateOneT(Eq("_id", id), updates).map {
          // The filter is on _id, so a match count other than 1 is reported as "userId not found".
          case reply if reply.matchedCount == 1 => logSuccess(cxt, withStatus(doc, Right(id)), user, extraFields)
          case _                                => logFailure(cxt, withStatus(doc, Left("userId not found")), id)
        }.onErrorRecover {
          // Any error from the update becomes a failure record such as "failed: <exception>", so
          // the stream keeps going.
          case e => logFailure(cxt, withStatus(doc, Left("failed: " + e)), id)
        }
      }
    }).getOrElse(Task.now(withStatus(doc, Left("no extraFields object defined"))))
  }

  // Flattens the extra fields into compact JSON strings for the audit log
  def docToMap(extraFieldsDoc: BsonDocument): Map[String, String] = {
    // For example, {"a": {"b": 1}, "c": "x"} becomes "a" -> {"b":1} and "c" -> "x" with the quotes
    // kept. If the parse fails or the document is not an object, the map is empty.
    parser.parse(extraFieldsDoc.toJson).flatMap {
      _.as[Map[String, io.circe.Json]]
    }.map(_.view.mapValues(_.noSpaces).toMap).getOrElse(Map.empty[String, String])
  }

  def logSuccess(cxt: Context, doc: ETLRecord, user: User, extraFieldsDoc: BsonDocument): ETLRecord = {
    val extraFields = docToMap(extraFieldsDoc)
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent,
      Success(user.id, "Set User ExtraFields", Some(user.name), extraFields)))
    doc
  }

  def logFailure(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    // Reads the message that withStatus has already written, so the status must be set before this
    // is called.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent,
      Failure(id.getValue.toHexString, "Set User ExtraFields", Some(error))))
    doc
  }
}
