/*
 * Writes user activity records to the LogActivities collection of the logs database. Each record
 * carries the user name, run id, time and an expireAt date that a TTL index uses to delete it.
 * Building the log starts the index creation, and add either inserts the record or does nothing
 * when logging is disabled in config.
 */
package ambience
package framework

import java.util.concurrent.TimeUnit

import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.info.RunInfo
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.DBUtils.appendTimestamp
import com.alvator.mongodb.RichMongoCollection
import com.mongodb.client.model.IndexOptions
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonDocument
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32}
import org.mongodb.scala.bson.collection.immutable.Document

class MongoDBActivityLog(mongoDB: MongoDB) extends ActivityLog {

  val Enabled: Boolean = mongoDB.sysConfig.config.getBoolean("ambience.activity-log.enabled")

  val ExpireAfter: Long = mongoDB.sysConfig.config.getDuration("ambience.activity-log.expiry").toMillis

  private lazy val runValue: BsonInt32 = new BsonInt32(Elixir.get[RunInfo].runId)

  val activities: RichMongoCollection = {
    val cltn = new RichMongoCollection(mongoDB.logs.getCollection[Document]("LogActivities"))
    // TTL index: each document expires at its own expireAt time
    val expiryIndexOptions = new IndexOptions().expireAfter(0L, TimeUnit.SECONDS)
    // The index build runs on the global scheduler without being awaited, so the collection is
    // returned before the build finishes.
    cltn.createIndexT(Document("expireAt" -> BsonInt32(1)), expiryIndexOptions).runToFuture(Scheduler.global)
    cltn
  }

  def add(user: User, doc: Document, expireAfter: Option[Long] = None): Task[Unit] =
    if (Enabled)
      Task {
        val now = System.currentTimeMillis()
        // A per-call expireAfter in milliseconds overrides the configured expiry; for example,
        // Some(60000) gives expireAt = now + 60000.
        val expireAt = now + expireAfter.getOrElse(ExpireAfter)
        val when = new BsonDocument
        appendTimestamp(when, now)
        // Keys set here replace any keys of the same name in the caller's document.
        doc.updated(
          "user" -> user.name,
          "run" -> runValue,
          "when" -> when.get("when"),
          "expireAt" -> BsonDateTime(expireAt))
      }.flatMap(updatedDoc => activities.insertOneT(updatedDoc).map(_ => ()))
    else Task.unit
}
