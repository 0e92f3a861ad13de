/*
 * Serves user records as JSON and soft-deletes or restores them. Reads load the whole roles
 * collection, then the users, and pass both through rolePair and augment so each user gains a
 * sorted, comma-joined "roleNames" field. Delete and undelete run their steps inside EitherT, so
 * the first Left skips the remaining steps, and merge and recordAuditAction turn the outcome into
 * an audit entry. A successful delete also ends the target's open sessions and audits how many
 * were closed. Add and update are handed to UserAdd and UserUpdate.
 */
package ambience

package users

//==============================================================================
import cats.data.EitherT

import io.circe._
import io.circe.parser.parse

import monix.eval.Task
import monix.execution.Scheduler

import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._
import scala.util.{ Failure, Success, Try }

//==============================================================================
import ambience.session.SessionManager
import ambience.codex.{ AuditedDocumentManager, DocumentManager }
import ambience.framework._
import ambience.arch._
import ambience.module._

import com.alvator.api.AuditAPI
import com.alvator.arch._
import com.alvator.codex._
import com.alvator.codex.CodexFilter.{ And, Eq, Exists }

import module.UserDB.User
import UsersModule.AuditComponent
import TaskUtil._

//==============================================================================
object UserManager extends AuditedDocumentManager with LoggingHelper2 {

  // Runs once, when the object is first initialised; a failure is only logged, so the object stays
  // usable even if configuration did not complete.
  init().runToFuture.recover {
    case x => log.error(s"Error configuring Users: $x", x)
  }

//----------------------------------
sealed trait Update

final case class SetName(name: BsonString)               extends Update
final case class SetEnabled(b: BsonBoolean)              extends Update
/**
 * Carries the full resulting set of ids alongside the ids added and removed by the change.
 */
final case class SetRoles(
  ids: Set[BsonObjectId], added: Set[BsonObjectId], removed: Set[BsonObjectId]
)
extends Update
final case class SetPrivileges(
  ids: Set[BsonObjectId], added: Set[BsonObjectId], removed: Set[BsonObjectId]
)
extends Update
final case class CloseSessions(count: Int) extends Update

final case class Updates(all: List[Update])

final case class UserInfo(
  name:       BsonString, 
  enabled:    BsonBoolean, 
  roles:      Set[BsonObjectId], 
  privileges: Set[BsonObjectId]
)

//----------------------------------
enum Result {
  case Updated, NoChange, Failed
}

//----------------------------------
implicit 
lazy val scheduler: Scheduler = Scheduler.global

/**
 * These are Tasks yielding collections, so every read sequences them again before querying.
 */
lazy val cltnT       = AdminCollections.usersT 
lazy val rolesCltn   = AdminCollections.rolesT 
lazy val privilegesCltn = AdminCollections.privilegesT  

/**
 * Live users are recognised by this field; getUserName shows that deleted users may carry only a
 * DeleteSuffix variant of it.
 */
lazy val uniqueKey   = "name"

lazy val auditAppender    = Elixir.get[AuditAPI.AuditAppender] 
lazy val auditComponent   = AuditComponent

//--------------------------------------
// Exposed Methods

//--------------------------------------
override def get(user: User): Task[Json] = for {
  cltn       <- cltnT
  roles      <- rolesCltn
  roleDocs   <- roles.findO().toListL
  // Filtering on Exists(uniqueKey) lists only users that still have a plain name field, which
  // leaves out soft-deleted ones.
  identityDocs  <- cltn.findO(Exists(uniqueKey), CodexFindOptions.sorts(CodexFindOptions.Ascending(uniqueKey))).toListL
  ret        <- Task { buildRet(roleDocs, identityDocs) }
} yield ret

//--------------------------------------
override def get(user: User, uuid: String): Task[Option[Json]] = 
  
  // A malformed hex id yields None rather than a failed Task, so callers treat it like an unknown
  // user.
  Try(org.mongodb.scala.bson.BsonObjectId(uuid)) match {
  case Success(objId) => get(user, objId)
  case Failure(t)     => Task.now(None)
  }

//--------------------------------------
def get(user: User, objId: BsonObjectId): Task[Option[Json]] = for {
  cltn         <- cltnT
  roles        <- rolesCltn
  roleDocs     <- roles.findO().toListL
  // The same Exists filter applies, so a soft-deleted user also comes back as None.
  optIdentityDoc  <- cltn.findOneO(And(Eq("_id", objId), Exists(uniqueKey))).firstOptionL
  ret          <- Task { optIdentityDoc.flatMap( identityDoc => buildRetOne(roleDocs, identityDoc) ) }
} yield ret

//--------------------------------------
def buildRet(roleDocs: List[Document], identityDocs: List[Document]): Json = {
  val roleMap   = roleDocs.flatMap(rolePair).toMap
  // Re-sorts by name after augment; a document without a string name sorts as "" and so comes
  // first.
  val docs      = identityDocs.map( doc => augment(roleMap, doc) ).sortBy(_.get[BsonString]("name").map(_.getValue).getOrElse(""))

  // Each document's JSON text is joined into one array string and re-parsed with circe; a parse
  // error logs and returns an empty array instead of failing the Task.
  parse(docs.map(_.toJson()).mkString("[", ",", "]")) match {
    case Left(err) => 
      log.error(s"Error parsing BSON json output: $err")
      Json.fromValues(Nil)
    case Right(json) => 
      json
  }  
}

//--------------------------------------
def buildRetOne(roleDocs: List[Document], identityDoc: Document): Option[Json] = {
  val roleMap   = roleDocs.flatMap(rolePair).toMap
  val doc       = augment(roleMap, identityDoc)

  // A parse error logs and returns None, so a bad document looks the same as a missing one.
  parse(doc.toJson()) match {
    case Left(err) => 
      log.error(s"Error parsing BSON json output: $err")
      None
    case Right(json) => 
      Some(json)
  }
}

//--------------------------------------
override protected def add(user: User, key: BsonValue, doc: Document): TELM[BsonObjectId] = 
  UserAdd(user, key, doc)

//--------------------------------------
override protected def update(user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] = 
  UserUpdate(user, id, key, doc)

//--------------------------------------
override def delete(user: User, hexId: String): Task[LogMessage] = {
  // The steps run in order: log, parse the id, look up the user, soft-delete, close sessions.
  // Sessions are closed only after the delete has succeeded.
  val treply: EitherT[Task, LogMessage, AuditAPI.Action] = for {
    _      <- EitherT(Task { log.info(s"deleting $hexId"); Right(())    })        
  
    objId  <- EitherT(toObjectId(hexId))
    target <- EitherT(getUser(objId))
    action <- EitherT(doDelete(objId, target.name))
    _      <- EitherT(closeSessionsIfNecessary(user, target))
  } yield action

  for {
    either <- treply.value
    // merge turns either branch into an audit action labelled with hexId and "Delete", so failures
    // are audited as well as successes.
    action =  merge(hexId, "Delete")(either)
  } yield recordAuditAction(auditComponent, user)(action)
}

//--------------------------------------
def doDelete(id: BsonObjectId, name: String): Task[Either[LogMessage, AuditAPI.Action]] = {
  val ret = 
    for {
      cltn         <- cltnT
      // Any exception from the update is caught by onErrorHandle below and becomes a Left with
      // "Delete failed".
      m            <- cltn.updateOneT(Eq("_id", id), DocumentManager.deleteAction(uniqueKey))  
      audit        <- Task { AuditAPI.Action(true, objString(id, name), "Deleted", Some(name)) }
    } yield Right(audit)

  ret.onErrorHandle {
    case ex: Throwable => Left(ErrorExplanation("Delete failed")(ex))
  }
}

//--------------------------------------
def closeSessionsIfNecessary(user: User, target: User): TELM[Unit] = {
  import SessionManager.SessionId

  val sessionManager = Elixir.get[SessionManager]
  val userDB         = Elixir.get[UserDB]
  log.info(s"closeSessionsIfNecessary(${user.name}, ${target.name})")  

  for {
    sessions <- sessionManager.getCurrentSessions(target)
    // Work happens only when sessions exist; with two sessions the audit info is
    // {"closed-sessions":2}. The method always finishes with Right, so this step never stops the
    // delete chain.
    _        <- if (sessions.nonEmpty) {
      for {   
        n      <- sessionManager.endUserSessions(target, sessions.map(info => info.id),  "user deleted")
        info   =  Json.obj("closed-sessions" -> Json.fromInt(sessions.size))
        action =  AuditAPI.Action(true, objString(target.id, target.name), "CloseSessions", Some(info.noSpaces))
      } yield auditAppender.append(AuditAPI.AuditMessage(user.name, auditComponent, action))
      }
      else Task.unit
  } yield (Right(()))
}

//--------------------------------------
override def undelete(user: User, hexId: String): Task[LogMessage] =   {
  val treply: EitherT[Task, LogMessage, AuditAPI.Action] = for {
    _      <- EitherT(Task { log.info(s"undeleting $hexId"); Right(()) })          
    objId  <- EitherT(toObjectId(hexId))
    // The name comes straight from the stored document rather than from UserDB, so an
    // already-deleted user can still be found by its suffixed name field.
    name   <- EitherT(getUserName(objId))
    action <- EitherT(doUndelete(objId, name))
  } yield action

  for {
    either <- treply.value
    action =  merge(hexId, "Undelete")(either)
  } yield recordAuditAction(auditComponent, user)(action)
}

//--------------------------------------
def doUndelete(id: BsonObjectId, name: String): Task[Either[LogMessage, AuditAPI.Action]] = {
  val ret = 
    for {
      cltn         <- cltnT
      m            <- cltn.updateOneT(Eq("_id", id), DocumentManager.undeleteAction(uniqueKey))  
      audit        <- Task { AuditAPI.Action(true, objString(id, name), "Undeleted", Some(name)) }
    } yield Right(audit)

  ret.onErrorHandle {
    case ex: Throwable => Left(ErrorExplanation("Undelete failed")(ex))
  }
}

//--------------------------------------
private def getUser(id: BsonObjectId): Task[Either[LogMessage, User]] = {
  val userDB = Elixir.get[UserDB]

  // UserDB is queried by the hex form of the id; None becomes a Left naming that id.
  userDB.getUserById(id.getValue.toHexString) map {
    case Some(value) => Right(value)
    case _           => Left(LogMessage.Error(s"User with id ${id.getValue.toHexString} not found"))
  } 
}

//--------------------------------------
private def getUserName(id: BsonObjectId): Task[Either[LogMessage, String]] = {    
  def name(optDoc: Option[Document])   = 
    optDoc flatMap ( doc => doc.get[BsonString]("name").map(_.getValue) )
  def nameDeleted(optDoc: Option[Document]) = 
    optDoc flatMap ( doc => doc.get[BsonString](s"name${DocumentManager2.DeleteSuffix}").map(_.getValue) )

  for {
    cltn   <- cltnT
    optDoc <- cltn.findOneO(Eq("_id", id)).firstOptionL
    // The live name is preferred, then the deleted-name field; if the document or both fields are
    // missing, the result is Left "User not found".
    ret    <- Task { name(optDoc).orElse(nameDeleted(optDoc)).toRight(LogMessage.Error(s"User not found")) } 
  } yield ret   
}  

//--------------------------------------
// Private Methods

//--------------------------------------
private def objString(id: BsonObjectId, name: String): String = 
  // Builds audit object labels, for example "<hex id>[admin]".
  s"${id.getValue.toHexString}[$name]"

//--------------------------------------
private def objString(id: String, name: String): String = 
  s"$id[$name]"

//--------------------------------------
private def rolePair(doc: Document): Option[(BsonValue, String)] = for {
  // A role missing either an _id or a string name is dropped from the map, so its id later
  // resolves to no name.
  id   <- doc.get[BsonObjectId]("_id")
  name <- doc.get[BsonString]("name").map(_.getValue)
} yield id -> name

//--------------------------------------
private def augment(roleMap: Map[BsonValue, String], doc: Document): Document = {

  // Role ids with no entry in roleMap are skipped. For example, ids mapping to "viewer" and
  // "editor" give "editor, viewer".
  doc.get[BsonArray]("roles") match {
  case Some(roleArray) => 

    val roleNames = roleArray
      .getValues.asScala  
      .flatMap(key => roleMap.get(key))
      .sorted.mkString(", ")
    doc.updated("roleNames" -> org.mongodb.scala.bson.BsonString(roleNames))

  case None =>    
    // A user without roles gets an empty "roles" array and no "roleNames" field, so the JSON
    // always has a roles list.
    doc.updated("roles" -> org.mongodb.scala.bson.BsonArray())

  }
}

//--------------------------------------
}
