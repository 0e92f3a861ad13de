/*
 * Declares the session operations as Monix Tasks, together with the session id and summary types
 * and a converter from a stored session document to a summary. The converter feeds the session
 * listing in the implementation.
 */
package ambience.session

import ambience.module.UserDB.User
import ambience.session.SessionManager._
import ambience.sso.client.ClientModel.RequestInfo
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

trait SessionManager {
  def createSession(requestInfo: RequestInfo, user: User): Task[SessionId]
  def getSession(sid: SessionId): Task[Option[User]]
  def bumpSession(sid: SessionId): Task[Long]
  def logout(sid: SessionId): Task[Unit]
  def deleteSession(sid: SessionId): Task[Unit]
  def getActiveSessionCount: Task[Int]
  def getCurrentSessions(user: User): Task[List[SessionInfo]]

  def endUserSessions(user: User, list: List[SessionId], reason: String): Task[Unit]
}

object SessionManager {
  final case class SessionId(value: String) extends AnyVal

  final case class SessionInfo(id: SessionId, created: Long, expires: Long, clientIP: String)

  /**
   * Produces zero or one element. If any of the four fields is absent or not of the expected BSON
   * type, the Option is empty and the Observable emits nothing, so a flatMap over many documents
   * drops malformed ones.
   */
  def toSessionInfo(doc: Document): Observable[SessionInfo] = {
    val opt = for {
      _id      <- doc.get[BsonString]("_id").map(_.getValue).map(SessionId(_))
      created  <- doc.get[BsonDateTime]("createdAt").map(_.getValue)
      expires  <- doc.get[BsonDateTime]("expiresAt").map(_.getValue)
      clientIP <- doc.get[BsonString]("clientIP").map(_.getValue)
    } yield {
      SessionInfo(_id, created, expires, clientIP)
    }
    Observable.fromIterable(opt)
  }
}
