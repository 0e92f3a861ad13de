/*
 * Stores documents that are keyed by a unique field, and deletes them softly by renaming that
 * field to itself plus DeleteSuffix, which drops them from every query that filters on the key
 * existing. Subclasses supply the collection task and the key name, and init creates an ascending
 * index on the key. save turns client JSON into a document, checks its id and key, then replaces
 * the existing active record or inserts one with a fresh id. upload inserts raw documents, giving
 * a new id to any that collides with an active record and first removing a soft-deleted one. Most
 * write failures come back as LogMessage values rather than failed tasks.
 */
package ambience
package codex

import framework.ErrorExplanation
import module.UserDB.User
import util.ONConverter._
import com.alvator.arch.{LogMessage, LoggingMixin}
import com.alvator.codex.{
  CodexFilter => CF, CodexFindOptions => CFO, CodexIndex => CI,
  CodexUpdate => CU,
  _}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.Json

import scala.util.{Failure, Success, Try}

abstract class DocumentManager {
  // The self-type supplies the log that logInfo writes to.
  self: LoggingMixin ⇒
  
  import DocumentManager._
  
  def cltnT: Task[CodexCollection]
  def uniqueKey: String

  def init(): Task[Unit] = for {
    cltn ← cltnT
    _    ← setupUniqueColumn(cltn, uniqueKey)
  } yield ()

  def get(): Task[Json] = {
    val options = CFO.sorts(CFO.Ascending(uniqueKey))
    for {
      cltn ← cltnT
      // Only documents that still hold the key are returned, so soft-deleted ones are left out,
      // sorted ascending by key.
      docs ← cltn.findO(exists(uniqueKey), options).toListL
      json ← Task { bsonToRelaxedJson(docs) }
    } yield json
  }

  def upload(user: User, doc: Document): Task[Unit] = {
    for {
      cltn   ← cltnT
      // The task fails here if _id is missing or is not an ObjectId.
      id     ← Task { doc[BsonObjectId]("_id") }
      exists ← idExists(id)
      // an active document with this id gets a fresh id; a deleted one is replaced
      finalDoc ← if (exists.exists) {
        if (exists.active) Task.now { doc.updated("_id" -> BsonObjectId()) }
        else silentDelete(id).map { _ ⇒ doc }
      } else Task.now { doc }
      _ ← cltn.insertOneT(finalDoc)
    } yield ()
  }

  def save(json: Json): Task[LogMessage] = {
    val doc = Document(json.noSpaces)
    (for {
      optId ← extractId(doc)
      key   ← extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg) ⇒ Task.now { msg }
      // The id is written back as a BsonObjectId, so a hex-string id from JSON is stored as a real
      // ObjectId, and the trimmed key replaces the raw one.
      case Right(Tuple2(Some(id), key)) ⇒ update(id, key, doc.updated(uniqueKey, key).updated("_id", id))
      // Merging maps a successful insert to LogMessage.None and a failure to its error message.
      case Right(Tuple2(None, key)) ⇒ add(key, doc.updated(uniqueKey, key)).map { _.map { _ ⇒ LogMessage.None }.merge }
      }
  }

  def delete(hexId: String): Task[LogMessage] = {
    Try { BsonObjectId(hexId) } match {
      case Success(id) ⇒
        val ret = for {
          _    ← logInfo("deleting " + hexId)
          cltn ← cltnT
          // If no document matches or the key is already renamed, nothing changes and the result
          // is still LogMessage.None.
          _    ← cltn.updateOneT(CF.Eq("_id", id), deleteAction(uniqueKey))
        } yield LogMessage.None

        ret.onErrorHandle { ErrorExplanation("Delete failed")(_) }

      case Failure(_) ⇒ Task.now { LogMessage.Error("Invalid id") }
    }
  }

  def undelete(hexId: String): Task[LogMessage] = {
    Try { BsonObjectId(hexId) } match {
      case Success(id) ⇒
        val ret = for {
          _    ← logInfo("undeleting " + hexId)
          cltn ← cltnT
          _    ← cltn.updateOneT(CF.And(CF.Eq("_id", id)), undeleteAction(uniqueKey))
        } yield LogMessage.None

        ret.onErrorHandle { ErrorExplanation("Undelete failed")(_) }

      case Failure(_) ⇒ Task.now { LogMessage.Error("Invalid id") }
    }
  }

  protected def add(key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret = for {
      _        ← logInfo("inserting " + key)
      cltn     ← cltnT
      // Any incoming _id is overwritten, so add always creates a new record.
      finalDoc ← Task { doc.updated("_id" -> BsonObjectId()) }
      _        ← cltn.insertOneT(finalDoc)
    } yield Right[LogMessage, Document] { finalDoc }

    ret.onErrorHandle { ex ⇒ Left { ErrorExplanation("Add failed")(ex) } }
  }

  protected def update(id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] = {
    val ret = for {
      _    ← logInfo("updating " + key)
      cltn ← cltnT
      // The filter requires the key to exist, so a save aimed at a soft-deleted document matches
      // nothing and still reports success.
      _    ← cltn.replaceOneT(CF.And(CF.Eq("_id", id), exists(uniqueKey)), doc)
    } yield LogMessage.None

    ret.onErrorHandle { ErrorExplanation("Update failed")(_) }
  }

  protected def extractId(doc: Document): Either[LogMessage, Option[BsonObjectId]] = {
    doc.get[BsonValue]("_id") match {
      case Some(id: BsonObjectId) ⇒ Right { Some(id) }
      // String ids are accepted only if they parse as an ObjectId hex string.
      case Some(str: BsonString) ⇒ Try { BsonObjectId(str.getValue) } match {
        case Success(id) ⇒ Right { Some(id) }
        case Failure(_) ⇒ Left { LogMessage.Error("Invalid id") }
      }
      case Some(_) ⇒ Left { LogMessage.Error("Invalid id") }
      case None ⇒ Right { None }
    }
  }

  protected def extractKey(doc: Document): Either[LogMessage, BsonValue] =
    doc.get[BsonValue](uniqueKey) match {
      case Some(bs: BsonString) ⇒
        // A key of "  a " becomes "a", and a whitespace-only key is rejected; non-string keys pass
        // through unchanged.
        val str = bs.getValue.trim
        if (str.nonEmpty) Right { BsonString(str) }
        else Left { LogMessage.Error("Empty key field") }

      case Some(k) ⇒ Right(k)
      case None ⇒ Left(LogMessage.Error("Missing key field"))
    }

  protected def idExists(id: BsonObjectId): Task[Existence] = {
    // Only _id and the key are fetched; a document that lacks the key counts as existing but
    // soft-deleted.
    val options = CFO.projections(CFO.Retain("_id", uniqueKey))
    for {
      cltn  ← cltnT
      reply ← cltn.findO(withObjId(id), options).firstOptionL.map {
        case None ⇒ Existence(exists = false, active = false)
        case Some(doc) ⇒ Existence(exists = true, active = doc.contains(uniqueKey))
      }
    } yield reply
  }

  protected def silentDelete(id: BsonObjectId): Task[Unit] = {
    for {
      cltn ← cltnT
      _    ← cltn.deleteOneT(withObjId(id))
    } yield ()
  }

  /**
   * Task.now runs log.info when logInfo is called, while the task is being built, not when it is
   * later run.
   */
  protected def logInfo(msg: ⇒ String): Task[Unit] = Task.now { log.info(msg) }
}

object DocumentManager {
  val DeleteSuffix = "-deleted"

  def exists(uniqueKey: String): CF = CF.Exists(uniqueKey)

  def setupUniqueColumn(cltn: CodexCollection, uniqueKey: String): Task[Unit] =
    cltn.createIndexT(CI.Ascending(uniqueKey, Some(true), Some(true)))
  
  def deleteAction(uniqueKey: String): CU = 
    CU.Rename(uniqueKey, uniqueKey + DeleteSuffix)
    
  def undeleteAction(uniqueKey: String): CU =
    CU.Rename(uniqueKey + DeleteSuffix, uniqueKey)

  def withObjId(id: BsonObjectId): CF = CF.Eq("_id", id)

  /**
   * exists is true when any document has the id, and active is true when that document also still
   * holds the key.
   */
  final case class Existence(exists: Boolean, active: Boolean)
}
