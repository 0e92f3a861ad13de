/*
 * An ETL step that deletes the identity document named by each record's identityId and passes the
 * record on, marked with success or an error. The "mod-identity" privilege is checked once for the
 * whole stream; without it, each record is marked failed with no lookup or deletion. With it, each
 * record's id is parsed, looked up, then deleted, and the deletion outcome is written to the audit
 * appender.
 */
package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl._
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonObjectId

import scala.util.Try

object DeleteIdentity extends Builder {
  val stepType = ETLStepType("amb.DeleteIdentity")

  lazy val auditAppender: AuditAppender   = Elixir.get[AuditAppender]
  lazy val auditComponent: AuditAPI.Component = AuditAPI.Component("etl", stepType)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The privilege task runs once, before any upstream record is consumed, and its result applies
    // to every record.
    Observable.fromTask(hasModIdentity(cxt)).flatMap { ok =>
      from.flatMap { doc =>
        val out = if (ok) Observable.fromTask(run(cxt, doc)) else Observable(withStatus(doc, Left("Insufficient privileges")))
        for { out <- out } yield out
      }
    }

  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord =
    error match {
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(_)  => doc.updated("success" -> true)
    }

  def hasModIdentity(cxt: Context): Task[Boolean] =
    for { opt <- PrivilegeHelper.withPrivilege(cxt, "mod-identity") } yield opt.isDefined

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] = {
    // identityId may be an ObjectId or its hex string, so a string that cannot be parsed gives
    // "Invalid hexId", and an absent or other-typed value gives "Missing userId".
    val eId = doc.get[org.bson.BsonValue]("identityId") match {
      case Some(bsonObjectId: BsonObjectId) => Right(bsonObjectId)
      case Some(bsonString: BsonString)     => Try(BsonObjectId(bsonString.getValue)).toEither.left.map(_ => "Invalid hexId")
      case _                                => Left("Missing userId")
    }

    eId match {
      case Right(id) =>
        for {
          optIdentity <- getIdentity(id)
          ret <- optIdentity match {
            // A missing name field is passed to the audit message as an empty string.
            case Some(identity) => removeIdentity(cxt, doc, id, identity.get[BsonString]("name").map(_.getValue).getOrElse(""))
            case None           => Task.now(withStatus(doc, Left("Remove failed (identityId not found)")))
          }
        } yield ret
      case Left(msg) => Task.now(withStatus(doc, Left(msg)))
    }
  }

  def getIdentity(id: BsonObjectId): Task[Option[ETLRecord]] =
    for {
      cltn   <- AmbienceCategory.identityCollectionT
      result <- cltn.findOneO(Eq("_id", id)).firstOptionL
    } yield result

  /**
   * A deleted count other than one is treated as not found, and the failure is audited.
   */
  def removeIdentity(cxt: Context, doc: ETLRecord, id: BsonObjectId, idName: String): Task[ETLRecord] =
    AmbienceCategory.identityCollectionT.flatMap { userCltn =>
      userCltn.deleteOneT(Eq("_id", id))
        .map(
          reply =>
            if (reply.getDeletedCount == 1) logSuccess(cxt, withStatus(doc, Right(id)), id, idName)
            else logFailure(cxt, withStatus(doc, Left("Remove failed (identityId not found)")), id)
        )
        .onErrorRecover {
          // Any error from the delete becomes a failed record, so the stream keeps going instead
          // of failing.
          case x => logFailure(cxt, withStatus(doc, Left(s"Remove failed: $x")), id)
        }
    }

  def logSuccess(cxt: Context, doc: ETLRecord, id: BsonObjectId, idName: String): ETLRecord = {
    auditAppender.append(AuditAPI.AuditMessage(cxt.user.name, auditComponent, AuditAPI.Success(id.getValue().toHexString, "Deleted", Some(idName))))
    doc
  }

  def logFailure(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    // Reads back the error that withStatus wrote, so callers must pass the record already marked
    // failed.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditAPI.AuditMessage(cxt.user.name, auditComponent, AuditAPI.Failure(id.getValue().toHexString, "Delete", Some(error))))
    doc
  }
}
