/*
 * Adapts the generic bulk route to the "users" collection: workgroup setting and download answer
 * not-found, every user may read and write every document, and ids are matched as ObjectIds.
 * Setting roles overwrites the matching users' roles, stamps last-modified, then appends an audit
 * entry; disabling runs the inherited update and then ends each target's current sessions, one id
 * at a time.
 */
package ambience
package users

import module.UserDB.User
import session.SessionManager
import batch.{SetEnabled, SetRoles}
import codex.BulkRoute

import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir
import com.alvator.codex._
import com.alvator.gravity.Gravity

import monix.eval._

import org.mongodb.scala.bson._

import io.circe.Json

import scala.util.Try

class UserBulkRoute(cltnT: Task[CodexCollection]) extends BulkRoute("users", cltnT) {
  val sessionManager = Elixir.get[SessionManager]
  val userDB = Elixir.get[ambience.module.UserDB]
  
  override def setWorkgroups(user: User): Gravity.Handler = Gravity.NotFoundHandler
  override def download(user: User): Gravity.Handler = Gravity.NotFoundHandler

  override def userReadAccessFilter(user: User): CodexFilter = CodexFilter.All  
  override def userWriteAccessFilter(user: User): CodexFilter = CodexFilter.All

  // ids that are not valid ObjectIds are skipped
  override def buildIdFilter(ids: Set[String]): CodexFilter = 
    CodexFilter.In("_id", ids.flatMap(s => Try(BsonObjectId(s)).toOption).toSet)

  override def doSetRoles(user: User, sr: SetRoles): Task[Unit] = {
    val filter = CodexFilter.And(userWriteAccessFilter(user), buildIdFilter(sr.ids.toSet))
    // Role strings that are not valid ObjectIds are dropped from the stored array, while the audit
    // JSON below keeps every original string.
    val rolesArray = BsonArray.fromIterable(sr.roles.flatMap(s => Try(BsonObjectId(s)).toOption))
    val update = CodexUpdate.Combine(CodexUpdate.Set("roles", rolesArray) :: lastModifiedBy(user))

    val json = Json.obj(
      "roles" -> Json.fromValues(sr.roles.map(Json.fromString(_)))
    )

    val action = Success.bulk(sr.ids, "setRoles", Some(json.noSpaces))
    val msg = AuditMessage(user.name, auditComponent, action)
     
    for {
      cltn <- cltnT
      result <- cltn.updateManyT(filter, update)
      // The audit entry is appended only after updateManyT succeeds, so a failed update leaves no
      // audit record.
      u <- Task.now(auditAppender.append(msg))
    } yield u

  }

  // disabling users also ends their current sessions
  override def doSetEnabled(user: User, se: SetEnabled): Task[Unit] =
    // When se.b is true the users are being enabled, so no sessions are closed.
    super.doSetEnabled(user, se).flatMap(_ => if(se.b) Task.unit else closeSessions(user, se.ids))

  def closeSessions(user: User, ids: List[String]): Task[Unit] = ids match {
    case Nil => Task.unit
    // Ids are handled in order, and a failing closeSession stops the rest of the list.
    case x :: xs => closeSession(user, x).flatMap(_ => closeSessions(user, xs))
  }  

  def closeSession(user: User, id: String): Task[Unit] = for {
    optTarget <- userDB.getUserById(id) 
    // An unknown id yields no sessions, and endUserSessions is called only when the target has
    // sessions.
    sessions <- optTarget.map(sessionManager.getCurrentSessions).getOrElse(Task(Nil))
    x <- optTarget
      .map(target => if(sessions.nonEmpty) 
        sessionManager.endUserSessions(target, sessions.map(_.id), "user enabled=false") else Task.unit)
      .getOrElse(Task.unit)
  } yield x  
}
