/*
 * Marks a user's sessions as ended by moving their expiry into the past, one input record at a
 * time. The privilege check runs once per subscription. Then each record's user id is resolved,
 * the user is looked up, and that user's unexpired sessions are updated in the sessions
 * collection. Every outcome is written back onto the record as success and error fields, and each
 * database result, success or failure, is also sent to the audit log.
 */
package ambience.etl.amb

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, PrivilegeHelper}
import ambience.etl.Builder.Context
import ambience.etl.amb.AmbienceCategory.sessionsCollectionT
import ambience.etl.amb.UserHelper.getUserId
import ambience.module.UserDB
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexFilter => Filter, CodexUpdate => Update}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString}

object TerminateSessions extends Builder:
  // Terminated sessions get an expiry this far in the past
  val PastExpiryMs = 60_000

  override val stepType = ETLStepType("amb.TerminateSessions")

  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent: Component = Component("etl", stepType)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(from => run(cxt)(from))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for
      // Evaluated once before any record is read; if false, every record is passed through marked
      // as failed with no database access.
      ok <- Observable.fromTask(hasModUsers(cxt))
      doc <- from
      out <- if ok then
        Observable.fromTask(run(cxt, doc))
      else
        Observable(withStatus(doc, Left("Insufficient privileges")))
    yield out

  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord = error match
    case Left(msg) => doc.updated("success" -> false, "error" -> msg)
    case Right(_)  => doc.updated("success" -> true)

  def hasModUsers(cxt: Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-users").map(_.isDefined)

  /**
   * A record whose id can't be read, or whose user doesn't exist, comes back failed without
   * touching sessions.
   */
  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] =
    getUserId(doc) match
      case Right(id) =>
        AmbienceCategory.userDB
          .getUserById(id.getValue.toHexString)
          .flatMap:
            case Some(user) => terminateSessions(cxt, doc, user, id)
            case None =>
              Task.now(withStatus(doc, Left(
                "Terminate Sessions failed (userId not found)"
              )))
      case Left(msg) =>
        Task.now(withStatus(doc, Left(msg)))

  def terminateSessions(
    cxt: Context,
    doc: ETLRecord,
    user: UserDB.User,
    id: BsonObjectId
  ): Task[ETLRecord] =
    val now = System.currentTimeMillis()
    // Only sessions still live (expiry at or after now) are matched, so already-expired ones
    // aren't counted in modifiedCount.
    val filter = Filter.And(
      Filter.Eq("id",        BsonString(id.getValue.toHexString)),
      Filter.Gte("expiresAt", BsonDateTime(now))
    )
    // With now at 1,000,000 ms, matched sessions get an expiry of 940,000 ms.
    val updates = Update.Set("expiresAt", BsonDateTime(now - PastExpiryMs))
    sessionsCollectionT.flatMap: sessionsCltn =>
      sessionsCltn.updateManyT(filter, updates)
        .map(reply => logSuccess(cxt, withStatus(doc, Right(id)), user, reply.modifiedCount))
        .onErrorRecover:
          // Any update error becomes a failed record and an audit failure rather than failing the
          // stream.
          case th =>
            logFailure(cxt, withStatus(doc, Left(s"TerminateSessions failed: $th")), id)

  def logSuccess(
    cxt: Builder.Context,
    doc: ETLRecord,
    user: UserDB.User,
    count: Long
  ): ETLRecord =
    val info = s"${user.name} ($count sessions)"
    auditAppender.append(AuditMessage(
      cxt.user.name, auditComponent, Success(user.id, "TerminateSessions", Some(info))
    ))
    doc

  def logFailure(cxt: Builder.Context, doc: ETLRecord, id: BsonObjectId): ETLRecord =
    // Reads back the message withStatus just stored on the record; an absent field falls back to
    // an empty string.
    val error = doc.get[org.bson.BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(
      cxt.user.name, auditComponent, Failure(
        id.getValue.toHexString, "TerminateSessions", Some(error)
      )
    ))
    doc
