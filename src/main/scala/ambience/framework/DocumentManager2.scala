/*
 * Keeps a MongoDB collection of JSON documents keyed by the field named uniqueKey, with soft
 * deletion done by renaming that field to uniqueKey plus DeleteSuffix. Queries and replacements
 * filter on the field existing, so renamed documents drop out of listings and updates. init builds
 * an index on the key field; save validates the incoming id and key, then replaces an active
 * document or inserts a new one. delete and undelete rename the field back and forth, and upload
 * inserts a raw document while steering clear of _id clashes. Failures in save, delete and
 * undelete come back as LogMessage values instead of failed tasks.
 */
package ambience.framework

import ambience.framework.DocumentManager2._
import ambience.module.UserDB.User
import ambience.util.DBHelper
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.{LogMessage, LoggingMixin}
import com.alvator.arch.LogMessage.{Error, None => NoMessage}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import com.mongodb.DuplicateKeyException
import io.circe.Json
import monix.eval.Task
import org.bson.conversions.Bson
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Indexes, Projections, Sorts, Updates}

import scala.util.{Failure, Success, Try}

object DocumentManager2 {
  val DeleteSuffix = "-deleted"

  def withObjId(id: BsonObjectId): Bson =
    Filters.eq("_id", id)

  def deleteAction(uniqueKey: String): Bson =
    Updates.rename(uniqueKey, uniqueKey + DeleteSuffix)

  def undeleteAction(uniqueKey: String): Bson =
    Updates.rename(uniqueKey + DeleteSuffix, uniqueKey)

  def exists(uniqueKey: String): Bson =
    Filters.exists(uniqueKey)

  def setupUniqueColumn(cltn: RichMongoCollection, uniqueKey: String): Task[Unit] = {
    val options = DBHelper.uniqueSparseIndex(uniqueKey)
    cltn
      .createIndexT(Indexes.ascending(uniqueKey), options)
      .onErrorHandle {
        // A DuplicateKeyException while building the index is swallowed, so init still completes.
        // Any other error fails the task.
        case _: DuplicateKeyException => ()
        case e                        => throw e
      }
  }

  case class Existence(
    exists: Boolean,
    active: Boolean
  )
}

abstract class DocumentManager2 { self: LoggingMixin =>

  protected val cltn: RichMongoCollection

  protected val uniqueKey: String

  def init: Task[Unit] =
    setupUniqueColumn(cltn, uniqueKey)

  def get: Task[Json] = {
    val options = FindOptions(sort = Some(Sorts.ascending(uniqueKey)))
    cltn
      .findO(exists(uniqueKey), options)
      .toListL
      .map(bsonToRelaxedJson)
  }

  def upload(user: User, doc: Document): Task[Unit] = {
    for {
      // Inside Task, so a missing or non-ObjectId _id fails the task instead of throwing at call
      // time.
      id    ← Task { doc[BsonObjectId]("_id") }
      exist ← idExists(id)
      finalDoc ← {
        // If the id belongs to an active document, the upload gets a fresh _id so both are kept.
        // If it belongs to a soft-deleted document, that one is removed and the upload takes its
        // id. An unknown id is inserted as given.
        if (exist.exists)
          if (exist.active)
            Task.now { doc.updated("_id" -> BsonObjectId()) }
          else
            silentDelete(id).map(_ ⇒ doc)
        else
          Task.now(doc)
      }
      _     ← cltn.insertOneT(finalDoc)
    } yield ()
  }

  def save(json: Json): Task[LogMessage] = {
    val doc = Document(json.noSpaces)
    (for {
      optId  ← extractId(doc)
      key    ← extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg)              ⇒ Task.now(msg)
      case Right((optId, key)) ⇒
        optId match {
          // The key is written back trimmed: " x " is stored as "x".
          case Some(id) => update(id, key, doc.updated(uniqueKey -> key))
          // A successful add yields the inserted document, which is mapped to NoMessage; merge
          // then unwraps either side into one LogMessage.
          case None     => add(key, doc.updated(uniqueKey -> key)) map (_.map(_ ⇒ NoMessage).merge)
        }
    }
  }

  def delete(hexId: String): Task[LogMessage] =
    Try(BsonObjectId(hexId)) match {
      case Failure(_)    ⇒ Task.now(Error("Invalid id"))
      case Success(id) ⇒
        (for {
          _ ← logInfo(s"deleting $hexId")
          // A valid hex id that matches no document still yields NoMessage.
          _ ← cltn.updateOneT(Filters.eq("_id", id), deleteAction(uniqueKey))
        } yield NoMessage)
          .onErrorHandle(ex ⇒ ErrorExplanation("Delete failed")(ex))
    }

  def undelete(hexId: String): Task[LogMessage] =
    Try(BsonObjectId(hexId)) match {
      case Failure(_)    ⇒ Task.now(Error("Invalid id"))
      case Success(id) ⇒
        (for {
          _ ← logInfo(s"undeleting $hexId")
          _ ← cltn.updateOneT(Filters and (Filters.eq("_id", id)), undeleteAction(uniqueKey))
        } yield NoMessage)
          .onErrorHandle(ex ⇒ ErrorExplanation("Undelete failed")(ex))
    }

  /* Protected methods */

  protected def add(key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    (for {
      _        ← logInfo(s"inserting $key")
      // Any _id already in doc is overwritten with a new one.
      finalDoc ← Task(doc.updated("_id" -> BsonObjectId()))
      _        ← cltn.insertOneT(finalDoc)
    } yield Right(finalDoc))
      .onErrorHandle(ex ⇒ Left(ErrorExplanation("Add failed")(ex)))

  protected def update(id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] =
    (for {
      _ ← logInfo(s"updating $key")
      // Matches only an active document with this id. A soft-deleted or unknown id replaces
      // nothing and still returns NoMessage.
      _ ← cltn.replaceOneT(Filters.and(Filters.eq("_id", id), exists(uniqueKey)), doc.updated("_id" -> id))
    } yield NoMessage)
      .onErrorHandle(ex ⇒ ErrorExplanation("Update failed")(ex))

  protected def extractId(doc: Document): Either[LogMessage, Option[BsonObjectId]] =
    doc.get[BsonValue]("_id") match {
      case Some(value) ⇒
        value match {
          case objId: BsonObjectId ⇒ Right(Some(objId))
          case str: BsonString     ⇒
            // A string _id is accepted when it parses as a hex ObjectId, so JSON clients can send
            // ids as plain strings.
            Try(BsonObjectId(str.getValue)) match {
              case Success(objId) ⇒ Right(Some(objId))
              case Failure(_)     ⇒ Left(Error("Invalid id"))
            }
          case _                   ⇒ Left(Error("Invalid id"))
        }
      case None ⇒ Right(None)
    }

  protected def extractKey(doc: Document): Either[LogMessage, BsonValue] =
    doc.get[BsonValue](uniqueKey) match {
      case Some(key) ⇒
        key match {
          case str: BsonString ⇒
            // Surrounding spaces are trimmed, and a blank string such as "  " is rejected. Keys
            // that are not strings pass through unchanged.
            val trimmed = str.getValue.trim
            if (trimmed.nonEmpty)
              Right(BsonString(trimmed))
            else
              Left(Error("Empty key field"))
          case value => Right(value)
        }
      case None ⇒ Left(Error("Missing key field"))
    }

  protected def idExists(id: BsonObjectId): Task[Existence] = {
    // Only _id and the key field are fetched, which is enough to decide existence and activity.
    val options = FindOptions(projection = Some(Projections.include("_id", uniqueKey)))
    cltn
      .findO(withObjId(id), options)
      .firstOptionL
      .map {
        case Some(doc) ⇒
          // Activity is judged by the uniqueKey field.
          val active = doc.contains(uniqueKey)
          Existence(exists = true, active = active)
        case None ⇒
          Existence(exists = false, active = false)
      }
  }

  protected def silentDelete(id: BsonObjectId): Task[Unit] =
    cltn
      .deleteOneT(withObjId(id))
      .map(_ ⇒ ())

  protected def logInfo(msg: ⇒ String): Task[Unit] =
    // log.info runs as soon as this Task.now is built, not when the task runs.
    Task.now(log.info(msg))

}
