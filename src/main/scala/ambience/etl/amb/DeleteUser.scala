/*
 * Deletes one user per input record, found by a userId (ObjectId or hex string) or else a
 * userName, and returns each record marked with a "success" flag and, on failure, an "error"
 * message. Records go through the privilege check, then the user lookup, then a deleteOne on the
 * user collection by _id. Once a user is found, every delete result, whether removed or not, is
 * written to the audit appender. Missing or bad ids, unknown users and delete errors become a
 * status on the record rather than dropping it.
 */
package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.module.UserDB
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}
import com.alvator.arch.Elixir.get
import com.alvator.codex.CodexFilter
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonObjectId, BsonString}

import scala.util.Try

object DeleteUser extends Builder {

  val stepType: ETLStepType = ETLStepType("amb.DeleteUser")

  /**
   * The step's own settings are ignored and building always succeeds.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(from => run(cxt)(from))

  // The privilege is checked once per flow; without it every record is marked as failed
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.fromTask(hasModUsers(cxt)).flatMap { ok =>
      // Monix flatMap concatenates, so records are handled one at a time and keep their input
      // order.
      from.flatMap { doc =>
        (if (ok) Observable.fromTask(run(cxt, doc))
         else Observable(withStatus(doc, Left("Insufficient privileges")))).map(out => out)
      }
    }

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] =
    // For example, {userId: "xyz"} fails hex parsing and returns with error "Invalid hexId", and
    // no lookup is made.
    getUsingValue(doc) match {
      case Right(uv) =>
        getUser(uv).flatMap {
          case Some(user) => removeUser(cxt, doc, user)
          case None       => Task.now(withStatus(doc, Left(s"Remove failed ($uv not found)")))
        }
      case Left(msg) => Task.now(withStatus(doc, Left(msg)))
    }

  def getUser(usingValue: UsingValue): Task[Option[UserDB.User]] = usingValue match {
    case UsingId(id)     => AmbienceCategory.userDB.getUserById(id.getValue.toHexString)
    case UsingName(name) => AmbienceCategory.userDB.getUserByName(name.getValue)
  }

  /**
   * userId wins over userName; a userId of any other BSON type falls through to the userName
   * check.
   */
  def getUsingValue(doc: ETLRecord): Either[String, UsingValue] = doc.get("userId") match {
    case Some(objId: BsonObjectId) => Right(UsingId(objId))
    case Some(str: BsonString)     => Try(UsingId(BsonObjectId(str.getValue))).toEither.left.map(_ => "Invalid hexId")
    case _                         => doc.get("userName") match {
      case Some(str: BsonString) => Right(UsingName(str))
      case _                     => Left("Missing userId/userName")
    }
  }

  def hasModUsers(cxt: Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-users").map(_.isDefined)

  def logFailure(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    // Reads back the message that withStatus just wrote, or uses an empty string if there is none.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(
      AuditMessage(cxt.user.name, auditComponent, Failure(id.getValue.toHexString, "Delete", Some(error)))
    )
    doc
  }

  def logSuccess(cxt: Context, doc: ETLRecord, user: UserDB.User): ETLRecord = {
    auditAppender.append(
      AuditMessage(cxt.user.name, auditComponent, Success(user.id, "Deleted", Some(user.name)))
    )
    doc
  }

  def removeUser(cxt: Context, doc: ETLRecord, user: UserDB.User): Task[ETLRecord] = {
    val id = BsonObjectId(user.id)
    AmbienceCategory.userCollectionT.flatMap { userCltn =>
      userCltn.deleteOneT(CodexFilter.Eq("_id", id)).map { reply =>
        // A count of 0 means the user was gone by the time of the delete, although the lookup had
        // found it.
        if (reply.getDeletedCount == 1) logSuccess(cxt, withStatus(doc, Right(id)), user)
        else logFailure(cxt, withStatus(doc, Left(s"Remove failed (${user.id} not found)")), id)
      }.onErrorRecover {
        case x => logFailure(cxt, withStatus(doc, Left(s"Remove failed: $x")), id)
      }
    }
  }

  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord = error match {
    case Left(msg) => doc.updated("success" -> false, "error" -> msg)
    case Right(_)  => doc.updated("success" -> true)
  }

  /**
   * Lazy, so the appender is first looked up when an audit entry is written.
   */
  lazy val auditComponent: Component = Component("etl", stepType)
  lazy val auditAppender: AuditAppender = get[AuditAppender]

  sealed trait UsingValue
  final case class UsingId(id: BsonObjectId) extends UsingValue {
    /**
     * Used in "not found" messages, giving for example "Remove failed (userName bob not found)".
     */
    override def toString: String = s"userId ${id.getValue.toHexString}"
  }
  final case class UsingName(name: BsonString) extends UsingValue {
    override def toString: String = s"userName ${name.getValue}"
  }
}
