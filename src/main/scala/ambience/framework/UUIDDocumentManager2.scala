/*
 * Stores JSON documents in a Mongo collection under random UUID string ids, each tagged with the
 * owner's user id and read through an access filter from URFilter2. save checks the _id and
 * uniqueKey fields and then sends the document to update or add. upload and download move whole
 * documents in and out as files. A stored document without uniqueKey counts as inactive:
 * uuidExists reports it that way, the list query skips it, and upload may replace it. Edits,
 * deletes and undeletes match only documents whose owner is the calling user.
 */
package ambience.framework

import java.util.UUID

import ambience.framework.DocumentManager2.{Existence, _}
import ambience.framework.UUIDDocumentManager2._
import ambience.module.UserDB.User
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.{Clock, DataBytes, Elixir, LogMessage, LoggingMixin}
import com.alvator.arch.LogMessage.{Error, None => NoMessage}
import com.alvator.gravity.Gravity.{Headers, NotFoundResponse}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.{ContentDisposition, Html}
import com.alvator.mongodb.BsonUtils._
import com.alvator.mongodb.FindOptions
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import monix.eval.Task
import org.bson.conversions.Bson
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonDateTime, _}
import org.mongodb.scala.model.{Filters, Projections, Sorts}

import scala.concurrent.ExecutionContext

abstract class UUIDDocumentManager2 {
  protected val exeCxt: ExecutionContext
  val cltn: RichMongoCollection
  protected val uniqueKey: String

  lazy val clock = Elixir.get[Clock]

  def init: Task[Unit] = DocumentManager2.setupUniqueColumn(cltn, uniqueKey)

  protected val extension: String

  /**
   * For example, a uniqueKey value of "alpha" gives "alpha" followed by extension, and a missing
   * or non-string value gives "unknown" followed by extension.
   */
  protected def filenameExtractor(json: Json): String = {
    val name = json.hcursor.downField(uniqueKey).focus.flatMap(_.asString).getOrElse("unknown")

    name + extension
  }

  /**
   * Lists the readable documents that still carry uniqueKey, sorted by that field in ascending
   * order.
   */
  def get(user: User): Task[Json] = {
    val options = FindOptions(sort = Some(Sorts.ascending(uniqueKey)))

    for {
      filter <- URFilter2.accessFilterT(user)
      docs <- cltn.findO(Filters.and(filter, DocumentManager2.exists(uniqueKey)), options).toListL
    } yield bsonToRelaxedJson(docs)
  }

  /**
   * There is no uniqueKey check here, so an inactive document is still returned if the access
   * filter allows it.
   */
  def get(user: User, uuid: String): Task[Option[Json]] =
    for {
      filter <- URFilter2.accessFilterT(user)
      doc <- cltn.findO(Filters.and(filter, Filters.eq("_id", BsonString(uuid)))).firstOptionL
    } yield doc.map(bsonToRelaxedJson)

  /**
   * Sends the JSON, indented by two spaces, as an attachment named by filenameExtractor.
   */
  protected[framework] def download(user: User, uuid: String): Task[GravityResponse] =
    for (optObj <- get(user, uuid))
      yield optObj match {
        case Some(json) =>
          val filename = filenameExtractor(json)
          val headers = Headers(Html, ContentDisposition.attachment(filename))
          val bytes = DataBytes(json.spaces2)

          GravityResponse(headers = headers, body = bytes)

        case None => NotFoundResponse
      }

  /**
   * The stored copy is always owned by the uploader. A free _id is kept and an active holder
   * forces a new UUID. If an inactive document holds the id, it is removed and the id reused when
   * the uploader owns it; otherwise a new UUID is used.
   */
  protected def upload(user: User, doc: Document): Task[Unit] = {
    for {
      // A missing or non-string _id fails the task before any lookup.
      id <- Task(doc[BsonString]("_id"))
      exists <- uuidExists(id)
      fullDoc <-
        if (exists.exists) {
          // an active document already uses this id, so the upload is stored under a new one
          if (exists.active) Task.now(doc.updated("_id" -> newUUID(), "owner" -> BsonString(user.id)))
          else cltn.findO(getEditFilter(user, id)).firstOptionL.flatMap {
            case Some(_) => silentDelete(id).map(_ => doc.updated("owner" -> BsonString(user.id)))
            case None    => Task.now(doc.updated("_id" -> newUUID(), "owner" -> BsonString(user.id)))
          }
        }
        else Task.now(doc.updated("owner" -> BsonString(user.id)))

      _ <- cltn.insertOneT(fullDoc)
    } yield ()
  }

  /**
   * With a string _id this updates the document and returns the update's message as Left. Without
   * an _id it adds the document and returns it as JSON in Right. A bad id or key returns its error
   * before the collection is touched.
   */
  def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)

    (for {
      optId <- extractId(doc)
      key <- extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg) => Task.now(Left(msg))
      case Right((optId, key)) =>
        optId match {
          case Some(id) => for (msg <- update(user, id, key, doc.updated(uniqueKey -> key))) yield Left(msg)
          case None => for (reply <- add(user, key, doc.updated(uniqueKey -> key))) yield reply.map(docToJson)
        }
    }
  }

  protected def docToJson(doc: Document): Json = bsonToRelaxedJson(doc)

  /**
   * Any thrown error becomes an explanation message; otherwise the result is NoMessage.
   */
  def delete(user: User, uuid: String): Task[LogMessage] = {
    val ret = for {
      _ <- logInfo("deleting " + uuid)
      result <- cltn.updateOneT(Filters.and(getEditFilter(user, BsonString(uuid))), deleteAction(uniqueKey)) // todo: handle write result
    } yield NoMessage

    ret.onErrorHandle(ex => ErrorExplanation("Delete failed")(ex))
  }

  def undelete(user: User, uuid: String): Task[LogMessage] = {
    val ret = for {
      _ <- logInfo("undeleting " + uuid)
      result <- cltn.updateOneT(Filters.and(getEditFilter(user, BsonString(uuid))), undeleteAction(uniqueKey)) // todo: handle write result
    } yield NoMessage

    ret.onErrorHandle(ex => ErrorExplanation("Undelete failed")(ex))
  }

  /**
   * Any incoming _id and owner are overwritten, so callers cannot choose either one.
   */
  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret = for {
      _ <- logInfo("inserting " + key)
      finalDoc <- Task {
        val id = newUUID()
        val owner = BsonString(user.id)

        withLastModified(user, doc.updated("_id" -> id, "owner" -> owner))
      }
      _ <- cltn.insertOneT(finalDoc) // todo: handle write result
    } yield Right(finalDoc)

    ret.onErrorHandle(ex => Left(ErrorExplanation("Add failed")(ex)))
  }

  def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    // Only the user's own active document can match this filter.
    val filter = Filters.and(getEditFilter(user, uuid), DocumentManager2.exists(uniqueKey))
    val ret = for {
      info <- logInfo("updating " + key)
      // the owner sent, else the stored one, so a replacement neither drops nor moves it
      kept <- doc.get[BsonString]("owner") match {
                case Some(sent) => Task.now(sent)
                case None       => cltn.findO(filter).firstOptionL
                                     .map(_.flatMap(_.get[BsonString]("owner")).getOrElse(BsonString(user.id)))
              }
      // replaceOne swaps in the whole document, so stored fields that are absent from doc are
      // lost.
      result <- cltn.replaceOneT(filter, withLastModified(user, doc.updated("owner" -> kept)))
    } yield NoMessage // todo: handle result

    ret.onErrorHandle(ex => ErrorExplanation("Update failed", asString(key))(ex))
  }

  /**
   * Editing requires owner to equal the user's id; read access from URFilter2 is not enough.
   */
  def getEditFilter(user: User, uuid: BsonString): Bson = Filters.and(withId(uuid), owner(user))

  /**
   * The concrete manager must mix in LoggingMixin, or the cast fails when the task runs.
   */
  def logInfo(msg: => String) = Task(this.asInstanceOf[LoggingMixin].log.info(msg))

  /**
   * A missing _id means a new document; an _id that is not a string is rejected rather than
   * converted.
   */
  def extractId(doc: Document): Either[LogMessage, Option[BsonString]] =
    doc.get[BsonValue]("_id") match {
      case Some(s: BsonString) => Right(Some(s))
      case Some(_) => Left(Error("Invalid id"))
      case None => Right(None)
    }

  /**
   * Fetches only _id and uniqueKey, which is enough to tell the three states apart.
   */
  def uuidExists(uuid: BsonString): Task[Existence] = {
    val options = FindOptions(projection = Some(Projections.include("_id", uniqueKey)))

    for (doc <- cltn.findO(withId(uuid), options).firstOptionL) yield
      doc match {
        case Some(doc) =>
          if (doc.contains(uniqueKey)) Existence(exists = true, active = true)
          else Existence(exists = true, active = false)
        case None => Existence(exists = false, active = false)
      }
  }

  /**
   * Removes the document outright, with no ownership check; upload calls it only after
   * getEditFilter has matched.
   */
  def silentDelete(uuid: BsonString): Task[Unit] =
    for (_ <- cltn.deleteOneT(withId(uuid))) // todo: handle delete result
      yield ()

  /**
   * A string key is trimmed, so "  alpha " becomes "alpha" and "   " is an error. A key that is
   * not a string, such as a number, passes through unchanged.
   */
  def extractKey(doc: Document): Either[LogMessage, BsonValue] = {
   doc.get[BsonValue](uniqueKey) match {
      case Some(actual: BsonString) =>
        val s = actual.getValue.trim

        if (s.nonEmpty) Right(BsonString(s)) else Left(Error("Empty key field"))

      case Some(value) => Right(value)
      case None => Left(Error("Missing key field"))
    }
  }

  /**
   * Records the user's name, not the id; add and update apply this stamp, but upload does not.
   */
  def withLastModified(user: User, doc: Document): Document =
    doc.updated("lastModified" -> BsonDateTime(clock.now), "lastModifiedBy" -> BsonString(user.name))

  def newUUID() = BsonString(UUID.randomUUID().toString)
}

object UUIDDocumentManager2 {
  def owner(user: User): Bson = Filters.eq("owner", BsonString(user.id))

  def withId(s: String): Bson = Filters.eq("_id", BsonString(s))

  def withId(uuid: BsonString): Bson = Filters.eq("_id", uuid)
}
