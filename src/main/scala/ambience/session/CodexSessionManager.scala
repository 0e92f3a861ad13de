/*
 * Keeps login sessions as documents in a "Sessions" collection, keyed by a random UUID and holding
 * the user's JSON fields, client IPs, creation time and expiry time. A session is live only while
 * its expiresAt is later than now, so lookups, extensions and logout all filter on that and end
 * sessions by moving expiresAt instead of deleting them. createSession checks maintenance mode,
 * may expire the user's other live sessions, inserts the new document, then records the last
 * login. deleteSession is the only call here that removes a document.
 */
package ambience.session

import ambience.agenda.AmbienceAgenda
import ambience.framework.AdminCollections
import ambience.module.{MaintenanceMode, ProjectConfig, UserDB}
import ambience.session.SessionManager.*
import ambience.sso.client.ClientModel
import ambience.util.ONConverter
import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.codex.*
import io.circe.*
import io.circe.syntax.*
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString}

class CodexSessionManager(val clock: Clock, projectConfig: ProjectConfig, codexDB: CodexDB, val agenda: AmbienceAgenda)
    extends SessionManager with LoggingHelper2 {

  implicit val exeCxt: Scheduler   = Scheduler.global
  /**
   * Memoized, so the collection lookup runs once and every method shares the result.
   */
  val sessionsT: Task[CodexCollection] = codexDB.getCodexCollection("Sessions").memoize

  val enforceSingleSession: Boolean = projectConfig.WebEnforceSingleSession
  
  def createSession(requestInfo: ClientModel.RequestInfo, user: UserDB.User): Task[SessionId] = {
    import io.circe.generic.auto.*
    
    val uuid = java.util.UUID.randomUUID.toString
    
    // Expire any live sessions of this user before opening the new one
    val expireOtherSessions = if (enforceSingleSession) {
      val thisUser        = CodexFilter.Eq("id", BsonString(user.id))
      val expireNow       = CodexUpdate.Set("expiresAt", BsonDateTime(clock.now))
      // Records the new session's UUID on each closed session, linking it to the login that
      // replaced it.
      val forcedClose     = CodexUpdate.Set("forcedExpiryBy", BsonString(uuid))
      val updates         = CodexUpdate.Combine(expireNow, forcedClose)
      
      for {
        coll  <- sessionsT
        // Only sessions still live are changed, so already expired ones keep their original
        // expiresAt. The log line is written only when at least one session was actually closed.
        reply <- coll.updateManyT(CodexFilter.And(thisUser, laterThanNow), updates)
      } yield if (reply.getModifiedCount > 0) log.info(s"Enforcing single session for ${user.name} by terminating existing sessions")
    } else Task.unit
        
    val now = BsonDateTime(clock.now)
    // The user's circe JSON becomes the document's top-level fields. Its "id" field is what the
    // per-user filters in this class match on.
    val sessionDoc = Document(user.asJson.noSpaces).updated(
      "_id" -> BsonString(uuid),
      "clientIP" -> BsonString(requestInfo.peerIP.getOrElse("")),
      "requestIP" -> BsonString(requestInfo.requestIP),
      "createdAt" -> now,
      "expiresAt" -> BsonDateTime(expiresAt),
    )
    
    for {
      // Maintenance is checked first, so a refused login expires nothing. Older sessions are
      // expired before the insert, so the new session cannot be caught by that update.
      _ <- MaintenanceMode.allowSession(user)
      _ <- expireOtherSessions
      sessions <- sessionsT
      _ <- sessions.insertOneT(sessionDoc)
      _ <- updateLastLogin(user, now)  
    } yield SessionId(uuid)
  }
  
  def updateLastLogin(user: UserDB.User, now: BsonDateTime): Task[Unit] = for {
    users <- AdminCollections.usersT
    // The users collection keys on an ObjectId built from the same id the sessions store as a
    // string.
    _ <- users.updateOneT(CodexFilter.Eq("_id", BsonObjectId(user.id)), CodexUpdate.Set("lastLogin", now))
  } yield ()
  
  def getSession(sid: SessionId): Task[Option[UserDB.User]] = {
    import io.circe.generic.auto.*

    // A stored document that no longer decodes as a User is logged and treated as having no
    // session.
    def toUser(json: Json): Option[UserDB.User] = json.as[UserDB.User] match {
      case Right(user)  => Some(user)
      case Left(err)    =>
        log.warn(s"Cant parse session data ${json.noSpaces}: $err")
        None
    }

    for {
      coll    <- sessionsT
      optDoc  <- coll.findO(CodexFilter.And(withId(sid), laterThanNow)).firstOptionL
    } yield for {
      doc   <- optDoc
      json  = ONConverter.bsonToRelaxedJson(doc)
      user  <- toUser(json)
    } yield user
  }
  
  def getCurrentSessions(user: UserDB.User): Task[List[SessionInfo]] = {
    val withUser     = CodexFilter.Eq("id", BsonString(user.id))
    // This local filter shadows the private one and reads the system time instead of clock.
    val laterThanNow = CodexFilter.Gt("expiresAt", BsonDateTime(System.currentTimeMillis))
    val filter       = CodexFilter.And(withUser, laterThanNow)
    
    for {
      coll <- sessionsT
      list <- coll.findO(filter).flatMap(SessionManager.toSessionInfo).toListL
    } yield list
  }
  
  /**
   * Returns the new expiry in millis, or 0 if no live session matched. With now 1000 and a timeout
   * of 1800000, it returns 1801000.
   */
  def bumpSession(sid: SessionId): Task[Long] = {
    val newTime = expiresAt
    val bump    = CodexUpdate.Set("expiresAt", BsonDateTime(newTime))
    val ret     = for {
      coll  <- sessionsT
      reply <- coll.updateOneT(CodexFilter.And(withId(sid), laterThanNow), bump)
    } yield reply.getModifiedCount == 1

    ret.map(b => if (b) newTime else 0L)
  }

  def logout(sid: SessionId): Task[Unit] = {
    // Uses the database's current time, so the session fails laterThanNow from then on but its
    // document stays.
    val reset = CodexUpdate.CurrentTimestamp("expiresAt")
    
    for {
      coll <- sessionsT
      _    <- coll.updateOneT(CodexFilter.And(withId(sid), laterThanNow), reset)
    } yield ()
  }

  def deleteSession(sid: SessionId): Task[Unit] = for {
    coll <- sessionsT
    _    <- coll.deleteOneT(withId(sid))
  } yield ()

  def getActiveSessionCount: Task[Int] = for {
    coll <- sessionsT
    num  <- coll.countDocumentsT(laterThanNow)
  } yield num.toInt

  def endUserSessions(user: UserDB.User, list: List[SessionId], reason: String): Task[Unit] = {
    // The user filter means ids in the list that belong to other users are left untouched.
    val withUser    = CodexFilter.Eq("id", BsonString(user.id))
    val withList    = CodexFilter.In("_id", list.map(id => BsonString(id.value)).toSet)
    val filter      = CodexFilter.And(withUser, withList)
    val expireNow   = CodexUpdate.Set("expiresAt", BsonDateTime(System.currentTimeMillis))
    val forcedClose = CodexUpdate.Set("forcedExpiryBy", BsonString(reason))
    val updates     = CodexUpdate.Combine(expireNow, forcedClose)
    
    for {
      coll <- sessionsT
      _    <- coll.updateManyT(filter, updates)
    } yield ()
  }.void
  
  private def withId(sid: SessionId): CodexFilter = CodexFilter.Eq("_id", BsonString(sid.value))
  
  /**
   * Expiry time is the clock's now plus the configured session timeout, in the clock's units.
   */
  private def expiresAt: Long = clock.now + projectConfig.WebSessionTimeout

  private def laterThanNow: CodexFilter = CodexFilter.Gt("expiresAt", BsonDateTime(clock.now))
}
