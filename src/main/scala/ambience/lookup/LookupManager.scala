/*
 * Lookup tables kept as documents of one Codex collection and addressed by their "name" field:
 * listed, fetched with their id, and deleted through the id-based document manager. Edits are
 * filtered on the document id alone, with no condition on the user.
 */
package ambience.lookup

import ambience.codex.{DocumentManager, UUIDDocumentManager}
import ambience.module.UserDB.User
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonString, BsonValue}

/**
 * What the constant and regex tables share: a collection of documents keyed by name (any user may edit them), the
 * active entries listed, looked up and soft-deleted by name.
 */
abstract class LookupManager(collection: String) extends UUIDDocumentManager with LoggingHelper2 {

  /**
   * Memoized, so the collection is looked up once and shared by every later call.
   */
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection(collection).memoize
  init().runToFuture(monix.execution.Scheduler.global)

  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".json"

  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter = UUIDDocumentManager.withId(uuid)

  private def byName(name: String): CodexFilter = CodexFilter.Eq(uniqueKey, BsonString(name))

  def listAll: Task[Json] =
    cltnT.flatMap(_.findO(DocumentManager.exists(uniqueKey)).toListL).map(bsonToRelaxedJson)

  def getByName(name: String): Task[Option[(BsonValue, Json)]] =
    // Only the first match counts; a document without _id gets an empty string id.
    cltnT.flatMap(_.findO(byName(name)).firstOptionL)
      .map(_.map(doc => doc.getOrElse("_id", BsonString("")) -> bsonToRelaxedJson(doc)))

  def deleteByName(user: User, name: String): Task[LogMessage] =
    getByName(name).flatMap {
      // No match, or an id that is not a string, returns LogMessage.None instead of deleting.
      case Some((id: BsonString, _)) => delete(user, id.getValue)
      case _                         => Task.now(LogMessage.None)
    }
}
