/*
 * An ETL step that disables the user account named by each incoming record, writes success or
 * error fields back onto that record, and sends an audit entry for the outcome. build hands the
 * curried run to the pipeline. run checks the mod-users privilege once, then handles each record
 * in turn. For each record it resolves userId or userName to a stored user, sets enabled to false
 * with a fresh lastModified, and audits the result. Lookup, privilege and update failures come
 * back as records with success false and an error message.
 */
package ambience.etl.amb

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, PrivilegeHelper}
import ambience.etl.Builder.Context
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexFilter => Filter, CodexUpdate => Update}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString, BsonValue}

import scala.util.Try

object DisableUser extends Builder {
  val stepType = ETLStepType("amb.DisableUser")

  /**
   * The step definition is ignored, so building always succeeds and returns the flow partially
   * applied with the context.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt))

  // Without the mod-users privilege every record is passed on marked as failed.
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The privilege Task runs once per stream, before any record is pulled, and its Boolean is
    // reused for every record.
    Observable.fromTask(hasModUsers(cxt)).flatMap { ok =>
      from.flatMap { doc =>
        for {
          out <- if (ok) Observable.fromTask(run(cxt, doc))
          else Observable(withStatus(doc, Left("Insufficient privileges")))
        } yield out
      }
    }

  /**
   * Left adds success=false plus the message under error, and Right only adds success=true, so the
   * id it carries is not stored.
   */
  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord = {
    error match {
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(_) => doc.updated("success" -> true)
    }
  }

  def hasModUsers(cxt: Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-users").map(_.isDefined)

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] = {
    getUsingValue(doc) match {
      case Right(uv) =>
        for {
          userOpt <- getUser(uv)
          out <- userOpt match {
            case Some(user) => disableUser(cxt, doc, user)
            case None => Task.now(withStatus(doc,Left(s"Disable failed ($uv not found)")))
          }
        } yield out
      case Left(msg) => Task.now(withStatus(doc,Left(msg)))
    }
  }

  sealed trait UsingValue
  final case class UsingId(id: BsonObjectId) extends UsingValue {
    override def toString: String = s"userId ${id.getValue.toHexString}"
  }
  final case class UsingName(name: BsonString) extends UsingValue {
    override def toString: String = s"userName ${name.getValue}"
  }

  // userId may be an ObjectId or its hex string; otherwise userName is tried.
  def getUsingValue(doc: ETLRecord): Either[String, UsingValue] = {
    doc.get[BsonValue]("userId") match {
      case Some(objId: BsonObjectId) => Right(UsingId(objId))
      case Some(str: BsonString) =>
        // A string that is not valid hex makes BsonObjectId throw, so "zz" yields Left("Invalid
        // hexId") and userName is not consulted as a fallback.
        Try(UsingId(BsonObjectId(str.getValue))).toEither.left.map(_ => "Invalid hexId")
      case _ => doc.get[BsonValue]("userName") match {
        case Some(str: BsonString) => Right(UsingName(str))
        case _ => Left("Missing userId/userName")
      }
    }
  }

  def getUser(usingValue: UsingValue): Task[Option[User]] =
    usingValue match {
      // Both lookups yield None rather than an error when no user matches, which run reports as
      // "not found".
      case UsingId(id) => AmbienceCategory.userDB.getUserById(id.getValue.toHexString)
      case UsingName(name) => AmbienceCategory.userDB.getUserByName(name.getValue)
    }

  def disableUser(cxt: Context, doc: ETLRecord, user: User): Task[ETLRecord] = {
    val id = BsonObjectId(user.id)

    val updates = Update.Combine(
      Update.Set("enabled", BsonBoolean(false)),
      Update.CurrentTimestamp("lastModified")
    )

    for {
      userCltn <- AmbienceCategory.userCollectionT
      out <- userCltn.updateOneT(Filter.Eq("_id", id), updates)
        .map { reply =>
          // The filter is on the unique _id, so a matchedCount of 1 means the user was disabled
          // and any other count is reported as a failure.
          if (reply.matchedCount == 1) logSuccess(cxt, withStatus(doc,Right(id)), user)
          else logFailure(cxt, withStatus(doc,Left(s"Disable failed (${user.id} not found)")), id)
        }
        .onErrorRecover { case x => logFailure(cxt, withStatus(doc,Left(s"Disable failed: $x")), id) }
    } yield out
  }

  /**
   * Being lazy, the appender is looked up on the first audit, not when the object loads.
   */
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent: Component = Component("etl", stepType)

  def logSuccess(cxt: Context, doc: ETLRecord, user: User): ETLRecord = {
    auditAppender.append(AuditMessage(cxt.user.name,
      auditComponent,
      Success(user.id, "Disabled", Some(user.name))
    ))
    doc
  }

  def logFailure(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    // This reads back the message that withStatus just stored and falls back to an empty string
    // when none is present.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name,
      auditComponent,
      Failure(id.getValue.toHexString, "Disable", Some(error))
    ))
    doc
  }
}
