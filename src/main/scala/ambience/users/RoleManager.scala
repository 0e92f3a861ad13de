/*
 * Manages role documents, serving them as JSON with an added readable privilegeNames field built
 * from the privileges collection, and keeping every user's roles array in step with a role's users
 * list after add and update. Delete and undelete run as EitherT chains: parse the hex id, find the
 * role name, apply the shared update keyed on name, then merge the outcome and record it as an
 * audit action. The collections come from lazy Tasks, and init is started once when an instance is
 * built.
 */
package ambience.users

import ambience.codex.{AuditedDocumentManager, DocumentManager}
import ambience.framework.DocumentManager2.DeleteSuffix
import ambience.framework.{AdminCollections, ErrorExplanation}
import ambience.module.UserDB.User
import cats.data.EitherT
import com.alvator.api.AuditAPI.{Action, AuditAppender, Component}
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFilter.{All, And, Eq, Exists, Or}
import com.alvator.codex.CodexFindOptions.{Ascending, sorts}
import com.alvator.codex.CodexUpdate.{Pull, Push}
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonArray, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class RoleManager (module: RolesModule) extends AuditedDocumentManager with LoggingHelper2  {

  lazy val cltnT: Task[CodexCollection] = AdminCollections.rolesT

  lazy val usersT: Task[CodexCollection] = AdminCollections.usersT

  lazy val privilegesT: Task[CodexCollection] = AdminCollections.privilegesT

  /**
   * Listing and single lookups filter on this key existing, so a document without a plain name
   * field is not returned by get.
   */
  lazy val uniqueKey = "name"

  val auditAppender: AuditAppender = module.auditAppender

  val auditComponent = Component(module.id, "main")

  override def get(user: User): Task[Json] = {
    for {
      privilegeMap <- buildPrivilegeMap()
      cltn         <- cltnT
      // Results are sorted ascending by name, and each document is then augmented with
      // privilegeNames from one privilege map built per call.
      docs         <- cltn.findO(Exists(uniqueKey), sorts(Ascending(uniqueKey)))
                            .toListL
      reply        =  docs.map(doc => augment(privilegeMap, doc))
    } yield {
      // The documents are serialized one by one, joined into a JSON array text and reparsed by
      // circe; a parse failure is logged and returns an empty array instead of failing the Task.
      parse(reply.map(_.toJson()).mkString("[", ",", "]")) match {
        case Left(err) =>
          log.error("Error parsing BSON json output: " + err)
          Json.fromValues(Nil)

        case Right(json) =>
          json
      }
    }
  }

  override def get(user: User, uuid: String): Task[Option[Json]] = {
    // An id string that BsonObjectId rejects yields None rather than an error.
    Try(BsonObjectId(uuid)) match {
      case Success(objId) => get(user, objId)
      case Failure(_)     => Task.now(Option.empty[Json])
    }
  }

  def get(user: User, objId: BsonObjectId): Task[Option[Json]] = {
    for {
      privilegeMap  <- buildPrivilegeMap()
      cltn          <- cltnT
      optIdentityDoc<- cltn.findOneO(And(Eq("_id", objId), Exists(uniqueKey)))
                              .firstOptionL
      optDoc        <- Task(optIdentityDoc.map(doc => augment(privilegeMap, doc)))
    } yield optDoc.flatMap(doc => parse(doc.toJson()).toOption)
  }

  def buildPrivilegeMap(): Task[Map[BsonValue, String]] = for {
    privileges     <- privilegesT
    privilegeDocs  <- privileges.findO().toListL
    // privilegePair drops privilege documents missing _id or name; if two documents share an _id,
    // toMap keeps the later one.
    privilegeMap   <- Task(privilegeDocs.flatMap(privilegePair).toMap)
  } yield privilegeMap

  override protected def add(
    user: User, key: BsonValue, doc: Document
  ) : Task[Either[LogMessage, BsonObjectId]]=
    for {
      added <- super.add(user, key, doc)
      reply <- added match {
                 case Right(id) =>
                   // Any message other than LogMessage.None from the user sync becomes a Left,
                   // even though the role itself was already added.
                   updateUsers(id, doc).map { message =>
                     if(message == LogMessage.None) Right(id) else Left(message)
                   }
                 case Left(msg) => Task.now(Left(msg))
               }
    } yield reply

  override protected def update(
    user: User, id: BsonObjectId, key: BsonValue, doc: Document
  ) : Task[LogMessage] =
    for {
      // computed fields are not stored with the role
      message <- super.update(user, id, key, doc -- List("privilegeNames", "users"))
      // Users are synced only after a clean update, and from the full doc, since only the copy
      // passed to super has users removed.
      reply   <- if (message == LogMessage.None) updateUsers(id, doc) else Task.now(message)
    } yield reply

  override def delete(user: User, hexId: String): Task[LogMessage] = {

    val treply: EitherT[Task, LogMessage, Action] =
      for {
        // Each step returns an Either, so the first Left skips every step after it.
        _       <- EitherT(Task { log.info(s"deleting $hexId") ; Right(()) })
        objId   <- EitherT(TaskUtil.toObjectId(hexId))
        name    <- EitherT(getRoleName(objId))
        success <- EitherT(doDelete(objId, name))
      } yield success

    // Both outcomes are merged with the hex id and the label "Delete", and the result is recorded
    // against auditComponent for the calling user.
    treply.value
      .map(in => TaskUtil.merge(hexId, "Delete")(in))
      .map(action => TaskUtil.recordAuditAction(auditComponent, user)(action))
  }

  def doDelete(id: BsonObjectId, name: String): Task[Either[LogMessage, Action]] =
    cltnT.flatMap(
      _.updateOneT(Eq("_id", id), DocumentManager.deleteAction(uniqueKey))
       .map(_ => Right(Action(success = true, id.getValue.toHexString, "Deleted", Some(name))))
       .onErrorHandle(ex => Left(ErrorExplanation("Delete failed")(ex)))
    )

  override def undelete(user: User, hexId: String): Task[LogMessage] = {

    val treply: EitherT[Task, LogMessage, Action] =
      for {
        _       <- EitherT(Task { log.info(s"undeleting $hexId") ; Right(()) })
        objId   <- EitherT(TaskUtil.toObjectId(hexId))
        name    <- EitherT(getRoleName(objId))
        success <- EitherT(doUndelete(objId, name))
      } yield success

    treply.value
      .map(in => TaskUtil.merge(hexId, "Undelete")(in))
      .map(action => TaskUtil.recordAuditAction(auditComponent, user)(action))
  }

  def doUndelete(id: BsonObjectId, name: String): Task[Either[LogMessage, Action]] =
    cltnT.flatMap(
      _.updateOneT(Eq("_id", id), DocumentManager.undeleteAction(uniqueKey))
       .map(_ => Right(Action(success = true, id.getValue.toHexString, "Undeleted", Some(name))))
       .onErrorHandle(ex => Left(ErrorExplanation("Undelete failed")(ex)))
    )

  private def getRoleName(id: BsonObjectId): Task[Either[LogMessage, String]] = {

    def name(optDoc: Option[Document]): Option[String] =
      optDoc.flatMap(doc => doc.get[BsonString]("name").map(_.getValue))

    // a deleted role keeps its name under the suffixed key
    def nameDeleted(optDoc: Option[Document]): Option[String] =
      optDoc.flatMap(doc => doc.get[BsonString]("name" + DeleteSuffix).map(_.getValue))

    for {
      cltn  <- cltnT
      optDoc<- cltn.findOneO(Eq("_id", id))
                   .firstOptionL
      // The plain name is preferred; if neither key holds a string, the result is Left("Role not
      // found").
      result =  name(optDoc).orElse(nameDeleted(optDoc)).toRight(Error("Role not found"))
    } yield result
  }

  private def privilegePair(doc: Document): Option[(BsonValue, String)] =
    for {
      id <- doc.get[BsonObjectId]("_id")
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield (id, name)

  // adds a sorted, readable list of the role's privilege names
  private def augment(privilegeMap: Map[BsonValue, String], doc: Document): Document = {
    doc.get[BsonArray]("privileges") match {
      case Some(privilegesArray) =>
        // Ids missing from the map are skipped; for example, ids mapping to "write" and "read"
        // give "read, write".
        val privilegeNames = privilegesArray.getValues.asScala.flatMap { key =>
          privilegeMap.get(key)
        }.sorted.mkString(", ")

        doc.updated("privilegeNames" -> BsonString(privilegeNames))

      case None => doc
    }
  }

  def updateUsers(rid: BsonObjectId, doc: Document): Task[LogMessage] = {

    // A missing users field is treated as an empty list.
    val userIds = doc.get[BsonArray]("users").getOrElse(BsonArray()).getValues.asScala

    log.info(s"updating users for role $rid")

    if(userIds.nonEmpty) {
      val criteria = userIds.map { uid =>
        Eq("_id", uid)
      }.toList

      for {
        users <- usersT
        // The role is pulled from all users before being pushed to the listed ones, so users
        // dropped from the list lose it; in the reverse order the pull would undo the push.
        _     <- users.updateManyT(All, Pull("roles", rid))
        _     <- users.updateManyT(Or(criteria), Push("roles", rid))
      } yield LogMessage.None
    } else {
      for {
        users <- usersT
        // With no users listed, the role is only removed from every user.
        _     <- users.updateManyT(All, Pull("roles", rid))
        reply =  LogMessage.None : LogMessage
      } yield reply
    }
  }

  // The init Task runs on the global scheduler at construction and is not awaited, so its result
  // and errors are not seen here.
  init().runToFuture(Scheduler.global)
}
