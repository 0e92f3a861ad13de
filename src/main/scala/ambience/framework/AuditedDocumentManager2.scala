/*
 * Manages a MongoDB collection of JSON documents keyed by a configurable unique field, and appends
 * an audit record after every write. save turns JSON into BSON, checks the _id and key, then goes
 * to update when an _id is present or to add otherwise; delete and undelete apply update actions
 * by _id. Database errors become LogMessage replies through ErrorExplanation, so these tasks still
 * succeed. Adds and updates stamp lastModified and lastModifiedBy from the shared clock. The
 * companion builds rename updates, an existence filter and index setup.
 */
package ambience
package framework

import scala.util._

import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson

import org.mongodb.scala.model._
import org.mongodb.scala.model.Indexes._
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Updates._

import io.circe._

import monix.eval._
import monix.reactive._

import com.mongodb.DuplicateKeyException

import com.alvator.api.AuditAPI
import com.alvator.mongodb.RichMongoCollection
import com.alvator.mongodb.FindOptions
import com.alvator.arch._

import ambience.util.{DBHelper, ONConverter}

import module.UserDB._

/**
 * Subclasses supply the collection, key field name and audit targets; the self-type requires
 * LoggingMixin, which provides log.
 */
abstract class AuditedDocumentManager2 {
  this: LoggingMixin =>

  def cltn:           RichMongoCollection
  def uniqueKey:      String
  def auditAppender:  AuditAPI.AuditAppender
  def auditComponent: AuditAPI.Component

  /**
   * Lazy, so the Elixir lookup happens on first use, which is in withLastModified.
   */
  lazy val clock = Elixir.get[Clock]

  def init(): Task[Unit] =
    DocumentManager2.setupUniqueColumn(cltn, uniqueKey)

  /**
   * Only documents that match the existence filter for uniqueKey are listed, sorted ascending by
   * that key.
   */
  def get(): Task[Json] = {
    val sortByKey = Some(Sorts.ascending(uniqueKey))
    cltn.findO(DocumentManager2.exists(uniqueKey), FindOptions(None, sortByKey, None, None)).toListL.map { docs =>
      ONConverter.bsonToRelaxedJson(docs)
    }
  }

  /**
   * The Either comprehension stops at the first Left, so a bad _id is reported even when the key
   * is also missing. The trimmed key is written back, so " foo " is stored as "foo". On insert the
   * new id is dropped and LogMessage.None is returned.
   */
  def save(user: User, json: Json): Task[LogMessage] = {
    val doc = Document(json.noSpaces)
    (for {
      optId <- extractId(doc)
      key   <- extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg)             => Task.now(msg)
      case Right((optId, key))   =>
        optId match {
          case Some(id) => update(user, id, key, doc.updated(uniqueKey -> key))
          case None     =>
            for {
              res <- add(user, key, doc.updated(uniqueKey -> key))
            } yield res match {
              case Right(id) => LogMessage.None
              case Left(msg) => msg
            }
        }
    }
  }

  def delete(user: User, hexId: String): Task[LogMessage] = {
    log.info(s"deleting $hexId")

    // Try catches malformed hex, such as a 23-character string. That becomes "Invalid id" without
    // a database call, but it is still audited as a failed action.
    val treply = Try(BsonObjectId(hexId)) match {
      case Success(id) =>
        cltn.updateOneT(Filters.eq("_id", id), DocumentManager2.deleteAction(uniqueKey)).map { _ =>
          LogMessage.None
        }.onErrorHandle(ErrorExplanation("Delete failed")(_))
      case _           => Task.now(LogMessage.Error("Invalid id"))
    }

    // The audit entry is appended for every outcome inside map, so only once the task runs.
    // Success means the reply equals LogMessage.None.
    treply.map { reply =>
      val action   = AuditAPI.Action(reply == LogMessage.None, AuditAPI.AuditId(hexId), "Deleted")
      val auditMsg = AuditAPI.AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }
  }
  /**
   * Mirrors delete, using the undelete action and the "Undeleted" audit label.
   */
  def undelete(user: User, hexId: String): Task[LogMessage] = {
    log.info(s"undeleting $hexId")

    val treply = Try(BsonObjectId(hexId)) match {
      case Success(id) =>
        cltn.updateOneT(Filters.eq("_id", id), DocumentManager2.undeleteAction(uniqueKey)).map { _ =>
          LogMessage.None
        }.onErrorHandle(ErrorExplanation("Undelete failed")(_))
      case _           => Task.now(LogMessage.Error("Invalid id"))
    }

    treply.map { reply =>
      val action   = AuditAPI.Action(reply == LogMessage.None, AuditAPI.AuditId(hexId), "Undeleted")
      val auditMsg = AuditAPI.AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }
  }

  protected
  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, BsonObjectId]] = {
    log.info(s"inserting $key")

    // The id is generated before the insert, so the audit record can name it even when the insert
    // fails.
    val id = BsonObjectId()

    val treply = cltn
                  .insertOneT(withLastModified(user, doc.updated("_id" -> id)))
                  .map    (_     => Right(id):   Either[LogMessage, BsonObjectId])
                  .onErrorHandle(ex => Left(ErrorExplanation("Add failed")(ex)))

    treply.map { reply =>
      // asString throws for non-string keys; Try turns that into no name in the audit action.
      val optName  = Try(key.asString).toOption.map(_.getValue)
      val action   = AuditAPI.Action(reply.isRight, AuditAPI.AuditId(id.getValue.toHexString), "Added", optName)
      val auditMsg = AuditAPI.AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }
  }

  protected
  def update(user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] = {
    log.info(s"updating $key")

    // The filter matches the _id only while the key field exists. The replace result is discarded,
    // so only an error yields a non-None reply.
    val treply = cltn.replaceOneT(
                  and(Filters.eq("_id", id), DocumentManager2.exists(uniqueKey)),
                  withLastModified(user, doc.updated("_id" -> id))
                ).map    (_ => LogMessage.None).onErrorHandle(ErrorExplanation("Update failed")(_))

    treply.map { reply =>
      val optName  = Try(key.asString).toOption.map(_.getValue)
      val action   = AuditAPI.Action(reply == LogMessage.None, AuditAPI.AuditId(id.getValue.toHexString), "Updated", optName)
      val auditMsg = AuditAPI.AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }
  }

  protected
  def extractId(doc: Document): Either[LogMessage, Option[BsonObjectId]] =
    // An ObjectId is taken as is, and a string is parsed as hex. Any other type is rejected, and a
    // missing _id means a new document.
    doc.get[BsonValue]("_id") match {
      case Some(value) =>
        value match {
          case id: BsonObjectId => Right(Some(id))
          case s:  BsonString   => Try(BsonObjectId(s.getValue)).toOption.map(Some(_)).toRight(LogMessage.Error("Invalid id"))
          case _                => Left(LogMessage.Error("Invalid id"))
        }

      case _           => Right(None)
    }

  protected
  def extractKey(doc: Document): Either[LogMessage, BsonValue] =
    // String keys are trimmed, and a blank string such as "  " is rejected. Keys of other BSON
    // types pass through unchanged.
    doc.get[BsonValue](uniqueKey) match {
      case Some(value) =>
        value match {
          case x: BsonString => {
            val s = x.getValue.trim
            if (s.nonEmpty)
              Right(BsonString(s))
            else
              Left(LogMessage.Error("Empty key field"))
          }
          case x             => Right(x)
        }

      case _           => Left(LogMessage.Error("Missing key field"))
    }
  
  protected
  def withLastModified(user: User, doc: Document): Document =
    // updated overwrites fields of the same name, so client-sent lastModified values are replaced.
    doc.updated("lastModified" -> BsonDateTime(clock.now), "lastModifiedBy" -> BsonString(user.name))
}

object AuditedDocumentManager2 {
  val DeleteSuffix = "-deleted"

  // Soft delete: the key field is renamed so the document drops out of the unique index and listings
  def deleteAction(uniqueKey: String): Bson =
    rename(uniqueKey, uniqueKey + DeleteSuffix)

  /**
   * The reverse rename, moving the value back from the suffixed field.
   */
  def undeleteAction(uniqueKey: String): Bson =
    rename(uniqueKey + DeleteSuffix, uniqueKey)

  def exists(uniqueKey: String): Bson =
    Filters.exists(uniqueKey)

  /**
   * Creates an ascending index using DBHelper's options. A DuplicateKeyException is swallowed so
   * setup completes; any other error is rethrown, which fails the task.
   */
  def setupUniqueColumn(cltn: RichMongoCollection, uniqueKey: String): Task[Unit] = {
    val options = DBHelper.uniqueSparseIndex(uniqueKey)
    Observable.fromReactivePublisher(cltn.cltn.createIndex(ascending(uniqueKey), options)).completedL.onErrorHandle {
      case ex: DuplicateKeyException => ()
      case ex                        => throw ex
    }
  }
}
