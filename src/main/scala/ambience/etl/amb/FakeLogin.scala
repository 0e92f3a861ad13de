package ambience.etl.amb

import ambience.etl._
import ambience.etl.Builder.Context
import ambience.etl.amb.AmbienceCategory._
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir._
import com.alvator.codex.{CodexCollection, CodexFilter, CodexUpdate}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonObjectId, BsonString}

/**
 * This step iterates through the list of user ids and subsets and performs a "fake login"; that is '''lastLogin''' and '''lastModified''' are updated, but the
 * login flag, session ids, login failures etc. are left untouched.
 *
 * Failures, due to missing ids or database connectivity issues, are recorded in the '''error''' field and logged. The run continues (without throwing an
 * exception) and the next record is processed.
 *
 * Access to this step is restricted to users with the '''mod-users''' privilege
 *
 * ==Step Config==
 * None
 */
object FakeLogin extends Builder {

  val stepType: ETLStepType = ETLStepType("amb.FakeLogin")

  lazy val auditAppender: AuditAppender = get[AuditAppender]
  lazy val auditComponent: Component    = Component("etl", stepType)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Privilege is checked once per run, before any record is read; without mod-users every record
    // is marked "Insufficient privileges" and no user is updated.
    Observable.fromTask(hasModUsers(cxt)).flatMap { ok =>
      from.flatMap { doc =>
        for {
          out <- if (ok) {
            Observable.fromTask(run(cxt, doc))
          } else {
            Observable(withStatus(doc, Left("Insufficient privileges")))
          }
        } yield out
      }
    }

  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord =
    error match {
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(_)  => doc.updated("success" -> true)
    }

  def hasModUsers(cxt: Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-users").map(_.isDefined)

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] = UserHelper.getUserId(doc) match {
    case Right(id) =>
      userDB.getUserById(id.getValue.toHexString).flatMap {
        case Some(user) => fakeLogin(cxt, doc, user, id)
        case _          => Task.now(withStatus(doc, Left("FakeLogin failed (userId not found)")))
      }.onErrorRecover {
        case t => logFailure(cxt, withStatus(doc, Left(s"FakeLogin failed: $t")), id)
      }
    case Left(msg) => Task.now(withStatus(doc, Left(msg)))
  }

  def fakeLogin(cxt: Context, doc: ETLRecord, user: User, id: BsonObjectId): Task[ETLRecord] = {
    import CodexFilter._
    import CodexUpdate._

    // Only the two timestamps change; login flag, sessions and failure counts stay as they are.
    val updates = Combine(CurrentTimestamp("lastLogin"), CurrentTimestamp("lastModified"))

    userCollectionT.flatMap(
      (userCltn: CodexCollection) =>
        userCltn
          .updateOneT(Eq("_id", id), updates)
          .map(
            reply =>
              if (reply.matchedCount == 1L) {
                logSuccess(cxt, withStatus(doc, Right(id)), user)
              } else {
                logFailure(cxt, withStatus(doc, Left("FakeLogin failed (userId not found)")), id)
              }
          )
          .onErrorRecover {
            // Database errors become an error on this record instead of failing the stream, so
            // later records are still processed.
            case t => logFailure(cxt, withStatus(doc, Left(s"FakeLogin failed: $t")), id)
          }
    )
  }

  def logSuccess(cxt: Context, doc: ETLRecord, user: User): ETLRecord = {
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Success(user.id, "FakeLogin", Some(user.name))))
    doc
  }

  def logFailure(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    // Reads the message that withStatus just wrote, so withStatus must be applied before calling
    // this; a missing error gives an empty audit detail.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Failure(id.getValue.toHexString, "FakeLogin", Some(error))))
    doc
  }
}
