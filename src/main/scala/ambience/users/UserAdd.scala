/*
 * Adds a user document to the admin users collection and records an audit entry for the attempt.
 * apply sequences four steps: it checks that the key is a BsonString, fetches the users
 * collection, builds the role lookup map, then inserts the document with a fresh _id and
 * lastModified stamp. An insert exception becomes a Left, and the audit entry is appended after
 * the insert whether it succeeded or failed.
 */
package ambience.users

import ambience.arch.{EitherTELM, TELM}
import ambience.framework.AdminCollections
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI._
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.arch.LogMessage.{Error, ErrorEx}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex._
import io.circe.Json
import monix.eval.Task

import org.mongodb.scala.bson._

import scala.jdk.CollectionConverters._
  
object UserAdd extends LoggingHelper2 {
  final case class AddUser(key: BsonString, doc: Document, lookup: Map[BsonObjectId, String]) {
    /**
     * Entries of the "roles" array that are not ObjectIds are dropped, and a missing array gives
     * an empty set.
     */
    def roles: Set[BsonObjectId] = doc.get[BsonArray]("roles").map {
      _.getValues.asScala.collect {
        case oid: BsonObjectId => oid
      }.toSet
    }.getOrElse(Set.empty)
    /**
     * Compact JSON of the name and roles, with roles resolved through lookup, used as the audit
     * detail.
     */
    def info: String = Json.obj(
      "name" -> Json.fromString(key.getValue),
      "roles" -> LookupMap.idsToJson(roles, lookup)
    ).noSpaces
  }

  def apply(
    user: User,
    key: BsonValue,
    doc: Document
  ): TELM[BsonObjectId] = {
    for {
      keyString <- EitherTELM(keyAsString(key))
      cltn <- EitherTELM(getCltn)
      lookup <- EitherTELM(LookupMap.build())
      objId <- EitherTELM(addUser(user, cltn, AddUser(keyString, doc, lookup)))
    } yield objId
  }.value

  def keyAsString(value: BsonValue): TELM[BsonString] = value match {
    case key: BsonString => Task.now(Right(key))
    case _ => Task.now(Left(Error("User name must be a string")))
  }

  def getCltn: TELM[CodexCollection] = for {
    cltn <- AdminCollections.usersT
  } yield {
    Right(cltn)
  }

  def addUser(
    user: User,
    cltn: CodexCollection,
    add: AddUser
  ): TELM[BsonObjectId] = {
    // The id is made before inserting so it can be logged and returned.
    val id = BsonObjectId()
    log.info(s"inserting ${add.key} with id ${id.getValue.toHexString}")
    // updated replaces any _id or lastModified already in the supplied document.
    cltn.insertOneT(add.doc.updated(
      "_id" -> id,
      "lastModified" -> BsonDateTime(System.currentTimeMillis)
    )).map { _ => Right(id) }
      .onErrorHandle { ex => Left(ErrorEx("Add failed", ex)) }
      .map { in => auditAdd(user, add, in); in }
  }

  def auditAdd(
    user: User,
    add: AddUser,
    id: Either[LogMessage, BsonObjectId]
  ): Unit = {
    val obj = id match {
      case Right(oid) => oid.getValue.toHexString
      // A failed insert is audited with an empty object id and a false success flag.
      case Left(_) => ""
    }
    val action = Action(id.isRight, obj, "Added", Some(add.info))
    val msg = AuditMessage(user.name, UsersModule.AuditComponent, action)
    Elixir.get[AuditAppender].append(msg)
  }
}
