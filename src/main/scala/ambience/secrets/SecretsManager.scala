/*
 * Manages secret records in the "Secrets" codex collection and pairs each record with a
 * SecretsStore entry at the location named by its locationId. Adds and updates call SecretsStore
 * first, then write the record and append an audit message. Deleting a record flagged control
 * removes its stored content before the record itself. Listing strips the secret field from
 * entries at valid locations, and expireAt is kept as a datetime under a TTL index.
 */
package ambience.secrets

import ambience.codex.{AuditedUUIDDocumentManager, UUIDDocumentManager}
import ambience.framework.ErrorExplanation
import ambience.module.UserDB._
import ambience.secrets.SecretsStore.{ContentId, LocationId}
import com.alvator.api.AuditAPI.{Action, AuditMessage}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexIndex.ExpireAt
import com.alvator.codex.CodexUpdate.{Combine, CurrentTimestamp, Set, Unset}
import com.alvator.codex.{CodexFilter, CodexUpdate}
import com.alvator.coredata.JsonProcessor.{LimitStringLength, run}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import scala.language.postfixOps
import scala.util.Try

class SecretsManager(module: SecretsModule)
  extends AuditedUUIDDocumentManager
    with LoggingHelper2 {
  import module.codexDB.getCodexCollection

  val auditAppender = module.auditAppender
  val auditComponent = module.AuditComponent
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Caps the name string at MaxNameLength before save hands the JSON to the base class.
   */
  val UnAugmenter = {
    val list = List(LimitStringLength(None, "name",
      module.projectConfig.MaxNameLength))
    (json: Json) => run(list, json)
  }

  /**
   * The ExpireAt index is created before the collection is handed out, and memoize means later
   * calls reuse that first result instead of repeating the setup.
   */
  override def cltnT = getCodexCollection("Secrets") flatMap { c =>
    c.createIndexT(ExpireAt("expireAt")) map { _ => c }
  } memoize

  override def uniqueKey = "name"
  override def extension = ".secrets.json"

  override def delete(user: User, uuid: String) = {
    val filter = Eq("_id", BsonString(uuid))
    val item = for {
      cltn <- cltnT
      seq <- cltn.findO(filter).toListL
    } yield seq.headOption
    item flatMap {
      case Some(doc) =>
        // A missing control field counts as false, so the record is deleted directly without
        // touching SecretsStore.
        val control = doc.get[BsonBoolean]("control").exists(_.getValue)
        if (control) {
          doc.get[BsonString]("locationId").map(_.getValue) match {
            case Some(loc) =>
              // Falls back to the record's own uuid when contentId is absent.
              val contentId = doc.get[BsonString]("contentId").map(_.getValue).getOrElse(uuid)
              SecretsStore.delete(ContentId(contentId), LocationId(loc)) flatMap { x =>
                // The record is removed only when the store reports success; otherwise it stays
                // and an error is returned.
                if (x) definiteDelete(user, uuid)
                else Task.now(LogMessage.Error("Unable to delete"))
              }
            case None => Task.now(LogMessage.Error("Missing locationId"))
          }
        }
        else definiteDelete(user, uuid)
      case None => Task.now(LogMessage.Error("Unable to find record to delete"))
    }
  }

  def definiteDelete(user: User, uuid: String) = {
    val ret = for {
      _ <- logInfo("deleting " + uuid)
      cltn <- cltnT
      _ <- cltn.deleteOneT(getEditFilter(user, BsonString(uuid)))
    } yield LogMessage.None

    // A failure becomes an ErrorExplanation reply rather than a failed Task, so the audit below
    // runs either way, marked successful only when the reply is LogMessage.None.
    ret onErrorHandle { ex =>
      ErrorExplanation("Delete failed")(ex)
    } map { reply =>
      val action = Action(reply == LogMessage.None, uuid, "Deleted")
      val auditMsg = AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }
  }

  override def get(user: User) = {
    super.get(user) flatMap { json =>
      json.asArray map { v =>
        val a = v map { j =>
          // When fix yields None, meaning the location is not valid, the element is kept exactly
          // as stored.
          fix(j) map { v =>
            v getOrElse j
          }
        }
        val b = Task.sequence(a)
        b map { values =>
          Json.fromValues(values)
        }
      } getOrElse {
        // A result that is not a JSON array is passed through unchanged.
        Task(json)
      }
    }
  }

  // Entries at a valid location are returned without their secret
  def fix(json: Json): Task[Option[Json]] = {
    isValidLocation(json) map { bool =>
      if (bool)
      Some(json.asObject map { obj => Json.fromJsonObject(obj remove "secret") } getOrElse json)
      else None
    }
  }

  def isValidLocation(json: Json): Task[Boolean] = {
    // A missing or non-string locationId counts as invalid without querying SecretsStoreAPI.
    json.hcursor.downField("locationId").focus flatMap (_.asString) match {
      case Some(s) => SecretsStoreAPI.isValidLocationT(s)
      case _ => Task(false)
    }
  }

  override def add(user: User, key: BsonValue, doc: Document) = {
    // An expireAt of 0 means the secret never expires
    val doc2 = doc.get[BsonInt64]("expireAt").map(_.getValue) match {
      // For example, 0 drops the field, while 5000 is stored as BsonDateTime(5000).
      case Some(num) => num match {
        case 0L => doc - "expireAt"
        case n => doc.updated("expireAt" -> BsonDateTime(n))
      }
      case None => doc
    }
    // locationId is read from the incoming doc, and the document that SecretsStore returns is the
    // one that gets saved.
    doc.get[BsonString]("locationId").map(_.getValue) match {
      case Some(loc) =>
        SecretsStore.add(doc2, LocationId(loc)) flatMap {
          case Right(doc3) => super.add(user, key, doc3)
          case Left(log) => Task.now(Left(log))
        }
      case None => Task.now(Left(LogMessage.Error("Missing locationId")))
    }
   }

  /**
   * Ignores the user and matches on the id alone.
   */
  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter =
    UUIDDocumentManager.withId(uuid)

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document) = {
    doc.get[BsonString]("locationId").map(_.getValue) match {
      case Some(loc) =>
        // The store may return an extra CodexUpdate, which is merged into the record update.
        SecretsStore.update(doc, LocationId(loc)) flatMap { updateSecret =>
          (for {
            cltn <- cltnT
            _ <- cltn.updateOneT(Eq("_id", id), buildUpdate(doc, updateSecret))
            _ <- auditT(user, id, key, success = true)
          } yield LogMessage.None)
        }
      case None =>
        // Records a failed update in the audit log and writes nothing to the collection.
        auditT(user, id, key, success = false) as {
          LogMessage.Error("Missing locationId")
        }
    }
  }

  def buildUpdate(doc: Document, updateSecret: Option[CodexUpdate]): CodexUpdate = {
    val updateName = doc.get[BsonValue]("name") map { v => Set("name", v) }
    // An absent or zero expireAt produces Unset, so an update without expireAt clears any existing
    // expiry.
    val updateExpiry = Option(asDateTime(doc.get[BsonInt64]("expireAt").filter(_.getValue != 0L)))
    val updateAccess = doc.get[BsonValue]("access") map { v => Set("access", v) }
    val updateModified = Some(CurrentTimestamp("lastModified"))
    val updateItems = List(updateName,
      updateExpiry,
      updateSecret,
      updateAccess,
      updateModified)
    // Absent name or access fields are left untouched, while lastModified is set on every update.
    Combine(updateItems.flatten: _*)
  }

  def auditT(user: User, id: BsonString, key: BsonValue, success: Boolean) = {
    Task {
      // The name is recorded only when key is a BsonString; Try turns the failing conversion of
      // other types into None.
      val optName = Try(key.asString).toOption map { _.getValue }
      val action = Action(success, id.getValue, "Updated", optName)
      val auditMsg = AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
    }
  }

  def asDateTime(opt: Option[BsonInt64]): CodexUpdate = opt match {
    case Some(bv) => Set("expireAt", asDateTime(bv))
    case None => Unset("expireAt")
  }

  def asDateTime(bson: BsonInt64): BsonDateTime = BsonDateTime(bson.getValue)

  override def save(user: User, json: Json) = {
    super.save(user, UnAugmenter(json))
  }

}
