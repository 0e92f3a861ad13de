/*
 * Turns each activity record into one line of relaxed JSON on the "Activity" logger, tagged with
 * the user name, run id and current time.
 */
package ambience.codex

import ambience.framework.ActivityLog
import ambience.module.UserDB.User
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.NamedLogger
import com.alvator.arch.info.RunInfo
import com.alvator.mongodb.DBUtils.appendTimestamp
import monix.eval.Task
import org.bson.{BsonDocument, BsonInt32}
import org.mongodb.scala.Document
import org.mongodb.scala.bson.BsonString

class CodexActivityLog(runInfo: RunInfo) extends ActivityLog {
  val log = new NamedLogger("Activity")

  private lazy val runValue = new BsonInt32(runInfo.runId)

  override def add(user: User, doc: Document, expireAfter: Option[Long] = None): Task[Unit] = Task {
    val now = System.currentTimeMillis
    val when = new BsonDocument
    // The timestamp is built in a scratch document and only its "when" field is copied, overriding
    // any same-named keys in the caller's document.
    appendTimestamp(when, now)
    val result = doc.updated(
      "user" -> BsonString(user.name),
      "run" -> runValue,
      "when" -> when.get("when"))

    log.info(bsonToRelaxedJson(result).noSpaces)
  }
}
