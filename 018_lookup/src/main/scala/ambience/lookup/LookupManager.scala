package ambience.lookup

import ambience.codex.{DocumentManager, UUIDDocumentManager}
import ambience.module.UserDB.User
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexFilter
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonString, BsonValue}

/** What the constant and regex tables share: the active entries listed, looked up and soft-deleted by name. */
trait LookupManager { self: UUIDDocumentManager =>

  private def byName(name: String): CodexFilter = CodexFilter.Eq(uniqueKey, BsonString(name))

  def listAll: Task[Json] =
    cltnT.flatMap(_.findO(DocumentManager.exists(uniqueKey)).toListL).map(bsonToRelaxedJson)

  def getByName(name: String): Task[Option[(BsonValue, Json)]] =
    cltnT.flatMap(_.findO(byName(name)).firstOptionL)
      .map(_.map(doc => doc.getOrElse("_id", BsonString("")) -> bsonToRelaxedJson(doc)))

  def deleteByName(user: User, name: String): Task[LogMessage] =
    getByName(name).flatMap {
      case Some((id: BsonString, _)) => delete(user, id.getValue)
      case _                         => Task.now(LogMessage.None)
    }
}
