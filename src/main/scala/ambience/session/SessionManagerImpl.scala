/*
 * Keeps login sessions as MongoDB documents: the user's JSON plus an id, client and request IPs,
 * createdAt and expiresAt. A session counts as live only while expiresAt is later than the clock,
 * and every read, bump and logout filters on that. Ending a session usually sets expiresAt to now
 * rather than deleting it. The collection handles are memoized Tasks that all methods share.
 */
package ambience.session

import ambience.agenda.AmbienceAgenda
import ambience.module.UserDB.User
import ambience.module.{MaintenanceMode, ProjectConfig}
import ambience.session.SessionManager._
import ambience.sso.client.ClientModel.RequestInfo
import ambience.util.{DBHelper, ONConverter}
import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.codex._
import com.alvator.mongodb._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID
import scala.concurrent.ExecutionContext

class SessionManagerImpl(
    val clock: Clock,
    projectConfig: ProjectConfig,
    mongoDB: MongoDB,
    codexDB: CodexDB,
    val agenda: AmbienceAgenda
) extends SessionManager with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt
  val sessions: RichMongoCollection = mongoDB.database.getRichCollection("Sessions")
  /**
   * memoize runs the collection lookup once and hands the cached result to every later use.
   */
  val sessionsT: Task[CodexCollection] = codexDB.getCodexCollection("Sessions").memoize
  val usersT: Task[CodexCollection]    = codexDB.getAdminCodexCollection("Users").memoize

  val enforceSingleSession: Boolean = projectConfig.WebEnforceSingleSession
  val hourlyClean: HourlyClean = new HourlyClean(this)

  // Runs in the constructor, so the index setup on expiresAt is issued before any method can be
  // called.
  DBHelper.setExpireAtIndex(sessions, "expiresAt", projectConfig.SessionCleanerExpiry)

  override def createSession(requestInfo: RequestInfo, user: User): Task[SessionId] = {
    val uuid = UUID.randomUUID().toString

    // This only builds a Task, which runs later inside the for-comprehension. It matches the
    // user's live sessions by the "id" field copied from the user JSON. It stamps them with the
    // new uuid in forcedExpiryBy, so each ended session records which session replaced it.
    val expireOtherSessions =
      if (enforceSingleSession) {
        val thisUser    = CodexFilter.Eq("id", BsonString(user.id))
        val expireNow   = CodexUpdate.Set("expiresAt", BsonDateTime(clock.now))
        val forcedClose = CodexUpdate.Set("forcedExpiryBy", BsonString(uuid))
        val updates     = CodexUpdate.Combine(expireNow, forcedClose)
        sessionsT.flatMap(_.updateManyT(CodexFilter.And(thisUser, laterThanNow), updates)).map { reply =>
          if (reply.getModifiedCount > 0)
            log.info(s"Enforcing single session for ${user.name} by terminating existing sessions")
        }
      } else Task.unit

    // The same instant is written to createdAt and to the user's lastLogin. expiresAt reads the
    // clock separately.
    val now = BsonDateTime(clock.now)
    // reset the id to a string instead of ObjectId
    val sessionDoc = Document(user.asJson.noSpaces).updated(
      "_id"       -> BsonString(uuid),
      "clientIP"  -> BsonString(requestInfo.peerIP.getOrElse("")),
      "requestIP" -> BsonString(requestInfo.requestIP),
      // TODO remove createdAt ?
      "createdAt" -> now,
      "expiresAt" -> BsonDateTime(expiresAt)
    )

    // The maintenance check comes first, so a refused login leaves existing sessions alone.
    // Expiring runs before the insert; otherwise the new live session would match the filter and
    // be expired too. A failure stops the later steps, so a failed insert leaves the old sessions
    // already expired.
    for {
      _ <- MaintenanceMode.allowSession(user)
      _ <- expireOtherSessions
      _ <- sessions.insertOneT(sessionDoc)
      _ <- updateLastLogin(user, now)
    } yield SessionId(uuid)
  }

  def updateLastLogin(user: User, now: BsonDateTime): Task[Unit] = usersT.flatMap { c =>
    c.updateOneT(CodexFilter.Eq("_id", BsonObjectId(user.id)), CodexUpdate.Set("lastLogin", now)).void
  }

  /**
   * Returns None both for an unknown or expired id and for a document that doesn't decode as a
   * User. The second case is also logged.
   */
  override def getSession(sid: SessionId): Task[Option[User]] = sessionsT.flatMap { c =>
    c.findO(CodexFilter.And(withId(sid), laterThanNow)).firstOptionL map { optDoc =>
      optDoc.flatMap { doc =>
        val json = ONConverter.bsonToRelaxedJson(doc)
        json.as[User] match {
          case Right(user) =>
            Some(user)
          case Left(err) =>
            log.warn(s"Cant parse session data ${json.noSpaces}: $err")
            None
        }
      }
    }
  }

  /**
   * Returns the new expiry in milliseconds, or 0 unless exactly one live session was modified. For
   * example, with clock.now 1,000,000 and WebSessionTimeout 600,000, the result is 1,600,000.
   */
  override def bumpSession(sid: SessionId): Task[Long] = {
    val newTime = expiresAt
    val bump    = CodexUpdate.Set("expiresAt", BsonDateTime(newTime))
    val ret = sessionsT.flatMap { c =>
      c.updateOneT(CodexFilter.And(withId(sid), laterThanNow), bump).map(_.getModifiedCount == 1)
    }
    ret.map { b =>
      if (b) newTime else 0L
    }
  }

  /**
   * Only a live session matches, so logging out an expired or unknown id changes nothing and still
   * succeeds.
   */
  override def logout(sid: SessionId): Task[Unit] = {
    val reset = CodexUpdate.CurrentTimestamp("expiresAt")
    sessionsT.flatMap { c =>
      c.updateOneT(CodexFilter.And(withId(sid), laterThanNow), reset).map(_ => ())
    }
  }

  override def getCurrentSessions(user: User): Task[List[SessionInfo]] = {
    // This local laterThanNow shadows the private helper.
    val withUser     = CodexFilter.Eq("id", BsonString(user.id))
    // Reads System.currentTimeMillis rather than the injected clock.
    val laterThanNow = CodexFilter.Gt("expiresAt", BsonDateTime(System.currentTimeMillis()))
    val filter       = CodexFilter.And(withUser, laterThanNow)
    // Documents lacking any required field are skipped by toSessionInfo instead of failing the
    // Task.
    sessionsT.flatMap { c => c.findO(filter).flatMap(toSessionInfo).toListL }
  }

  override def deleteSession(sid: SessionId): Task[Unit] = {
    sessionsT.flatMap { c => c.deleteOneT(withId(sid)).void }
  }

  /**
   * Counts live sessions across all users.
   */
  override def getActiveSessionCount: Task[Int] = {
    sessionsT.flatMap { c => c.countDocumentsT(laterThanNow).map(_.toInt) }
  }

  /**
   * Only sessions that belong to this user and are in the list match. Liveness is not checked, so
   * already expired ones also get expiresAt reset to now. The reason goes into forcedExpiryBy, the
   * same field createSession fills with a session uuid.
   */
  override def endUserSessions(user: User, list: List[SessionId], reason: String): Task[Unit] = {
    val withUser    = CodexFilter.Eq("id", BsonString(user.id))
    val withList    = CodexFilter.In("_id", list.map(id => BsonString(id.value)).toSet)
    val filter      = CodexFilter.And(withUser, withList)
    val expireNow   = CodexUpdate.Set("expiresAt", BsonDateTime(System.currentTimeMillis()))
    val forcedClose = CodexUpdate.Set("forcedExpiryBy", BsonString(reason))
    val updates     = CodexUpdate.Combine(expireNow, forcedClose)

    sessionsT.flatMap { c => c.updateManyT(filter, updates) }.void
  }

  /**
   * These are defs, so expiresAt and laterThanNow read the clock again on every call.
   */
  private def withId(sid: SessionId): CodexFilter = CodexFilter.Eq("_id", BsonString(sid.value))
  private def expiresAt: Long                     = clock.now + projectConfig.WebSessionTimeout
  private def laterThanNow: CodexFilter           = CodexFilter.Gt("expiresAt", BsonDateTime(clock.now))
}
