/*
 * Runs read and write actions against one named document collection through Canon, with one apply
 * per Action case. Each apply chains TELM steps through EitherTELM, so the first Left stops the
 * chain and becomes the result. Writes stamp lastModified and lastModifiedBy on the stored
 * document. Every apply goes through audit, which turns a thrown error into a logged Error and
 * then records write outcomes through the companion's lazily resolved audit appender.
 */
package ambience
package framework

import arch._, SharedManager._, module.UserDB.User
import util.ONConverter._

import com.alvator.api.AuditAPI, AuditAPI.AuditAppender
import com.alvator.arch.Clock
import com.alvator.arch.Elixir.get
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage, LogMessage.Error

import io.circe._

import monix.eval.Task

import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class SharedManager(val collectionName: String, val extension: String)
extends LoggingHelper2 {

  lazy val canon = new Canon(collectionName)
  lazy val auditComponent = AuditAPI.Component("shared-manager", collectionName)

  def apply(getAll: GetAll): TELM[List[Json]] =
    audit(getAll) {
      (for {
        docs <- EitherTELM(canon.getAll())
        out  <- EitherTELM(Task(right(docs map bsonToExtendedJson)))
      } yield out).value
    }

  def apply(get: Get): TELM[Json] =
    audit(get) {
      (for {
        bson <- EitherTELM(canon.get(get.id))
        json <- EitherTELM(getJson(bson))
      } yield json).value
    }

  def apply(add: Add): TELM[Unit] =
    audit(add) {
      (for {
        // The id is read only to require a string _id, so a document without one fails with
        // "Missing _id" before any BSON conversion.
        id   <- EitherTELM(getId(add.json))
        bson <- EitherTELM(getBson(add.json))
        doc  <- EitherTELM(buildUpdateInfo(add.user, bson))
        _    <- EitherTELM(canon.insert(doc))
      } yield ()).value
    }

  def apply(upload: Upload): TELM[Unit] =
    audit(upload) {
      (for {
        id      <- EitherTELM(getId(upload.json))
        // Existence is checked before the write so the four-argument replace can pick between
        // insert, update or refusal.
        exists  <- EitherTELM(canon.exists(id))
        bson    <- EitherTELM(getBson(upload.json))
        doc     <- EitherTELM(buildUpdateInfo(upload.user, bson))
        _       <- EitherTELM(replace(id, exists, upload.overwrite, doc))
      } yield ()).value
    }

  def apply(update: Update): TELM[Unit] =
    audit(update) {
      (for {
        bson  <- EitherTELM(getBson(update.newJson))
        // The id is read from the converted BSON, not the JSON, and replace compares it with oldId
        // to choose an in-place update or an insert plus delete.
        newId <- EitherTELM(getId(bson))
        doc   <- EitherTELM(buildUpdateInfo(update.user, bson))
        _     <- EitherTELM(replace(update.oldId, newId, doc))
      } yield ()).value
    }

  def apply(delete: Delete): TELM[Unit] =
    audit(delete) { canon.delete(delete.id) }

  protected def buildUpdateInfo(user: User, doc: Document): TELM[Document] =
    // Any lastModified or lastModifiedBy fields already in the document are replaced by the new
    // values.
    Task(Right(doc.updated("lastModified" -> bsonNow, "lastModifiedBy" -> BsonString(user.name))))

  protected def replace(oldId: String, newId: String, doc: Document): TELM[Unit] =
    // An id change can't be done in place, so the new document is inserted under its new id first
    // and the old one is deleted after it; an id already taken fails the insert and keeps the old one.
    if (oldId == newId)
      canon.update(oldId, doc)
    else (for {
      _ <- EitherTELM(canon.insert(doc))
      _ <- EitherTELM(canon.delete(oldId))
    } yield ()).value

  /**
   * Not existing leads to an insert, existing with overwrite allowed leads to an update, and
   * existing without it returns a Warn and writes nothing.
   */
  protected def replace(id: String, exists: Boolean, canOverwrite: Boolean, doc: Document): TELM[Unit] =
    if (!exists)
      canon.insert(doc)
    else if (exists && canOverwrite)
      canon.update(id, doc)
    else
      Task.now(Left(LogMessage.Warn("Cannot overwrite")))

  protected def getId(json: Json): TELM[String] =
    // Only a JSON string counts, so a numeric or object _id also gives "Missing _id".
    Task(json.hcursor.downField("_id").as[String].left.map(_ => Error("Missing _id")))

  protected def getId(doc: Document): TELM[String] =
    Task(doc.get[BsonString]("_id").map(_.getValue).toRight(Error("Missing _id")))

  protected def getBson(json: Json): TELM[Document] =
    // When conversion fails, the log keeps the first 100 characters and the full length, for
    // example a 2500-character body logs 100 characters and "[2500 chars]", while the caller gets
    // only "Can't parse json".
    Task(jsonToBsonDocument(json) match {
      case Some(value) => Right(Document(value))
      case None        => {
        val jsonString = json.noSpaces
        Left(logError("Can't parse json", s"Can't parse json: ${jsonString.take(100)} [${jsonString.length} chars]"))
      }
    })

  protected def getJson(doc: Document): TELM[Json] =
    Task.now(Right(bsonToExtendedJson(doc)))

  def handleError[T](msg: String)(t: TELM[T]): TELM[T] =
    // Only exceptions that fail the Task are recovered here; a Left result passes through
    // untouched.
    t onErrorRecover { case ex => Left(logError(msg, ex)) }

  def logError(msg: String, internal: String): LogMessage = {
    log.error(internal)
    Error(msg)
  }

  def logError(msg: String, ex: Throwable): LogMessage = {
    log.error(msg, ex)
    Error(msg)
  }

  def audit[T](a: Action)(telm: TELM[T]): TELM[T] =
    // Success is elm.isRight, so both Left results and recovered exceptions are audited as
    // failures; the failure message uses the label, for example "update failed".
    handleError(s"${a.label} failed")(telm) map { elm =>
      SharedManager.audit(auditComponent, elm.isRight, a)
      elm
    }
}

object SharedManager {

  sealed trait Action {
    def user: User
    def label: String
    def id: String
    def info: Option[String] = None
  }
  final case class GetAll(user: User) extends Action {
    def label = "get-all"
    /**
     * There is no single target, so the audit id is empty.
     */
    def id    = ""
  }
  final case class Get   (user: User, id: String) extends Action { def label = "get"    }
  final case class Add   (user: User, json: Json) extends Action {
    def label = "add"
    def id    = getJsonId(json)
  }
  final case class Upload(user: User, json: Json, overwrite: Boolean) extends Action {
    def label = "upload"
    def id    = getJsonId(json)
    override def info: Option[String] = Some(s"overwrite=$overwrite")
  }
  final case class Update(user: User, oldId: String, newJson: Json) extends Action {
    def label    = "update"
    def id       = oldId
    def newId    = getJsonId(newJson)
    /**
     * Info is set only when the new JSON carries an id different from oldId.
     */
    override def info: Option[String] = if (newId == id) None else Some(s"newId = $newId")
  }
  final case class Delete(user: User, id: String) extends Action { def label = "delete" }

  def getJsonId(json: Json): String =
    // A missing or non-string _id yields an empty id instead of failing, since this only feeds
    // audit records.
    json.hcursor.downField("_id").as[String].toOption.getOrElse("")

  def bsonNow: BsonDateTime = BsonDateTime(clock.now)

  /**
   * Both are looked up through get on first use, not when the object is created.
   */
  lazy val auditAppender: AuditAppender = get[AuditAppender]
  lazy val clock        : Clock         = get[Clock]

  def audit(ac: AuditAPI.Component, success: Boolean, a: Action): Unit = {
    import AuditAPI.{Action => AAction, _}

    // reads are not audited
    val optAction: Option[AAction] = a match {
      case _: Get    => None
      case _: GetAll => None
      // Add, Upload, Update and Delete each produce one audit record carrying the action's id,
      // label and info.
      case _         => Some(AAction(success, AuditId(a.id), a.label, a.info))
    }

    optAction foreach {
      action => auditAppender append AuditMessage(a.user.name, ac, action)
    }
  }
}
