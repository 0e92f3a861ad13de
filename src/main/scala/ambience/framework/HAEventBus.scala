/*
 * Links an in-process event bus across system instances through MongoDB. Each added event is
 * published locally and stored with an expiry time. A fixed-rate poller, started at construction,
 * reads stored events whose elxSystemId differs from EventBus.systemId and whose time is after a
 * saved cursor. It then advances that cursor and republishes the events locally. Each system keeps
 * its cursor in its own field of one shared document.
 */
package ambience.framework

import java.util.concurrent.TimeUnit.SECONDS

import ambience.framework.EventBus.Message
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import com.mongodb.client.model.IndexOptions
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonString}
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.{Filters, Indexes, Sorts}
import org.mongodb.scala.model.Updates.set
import org.mongodb.scala.model.UpdateOptions

import scala.jdk.DurationConverters._

class HAEventBus(mongoDB: MongoDB) extends EventBus with LoggingHelper2 {
  import mongoDB.sysConfig.config

  val PollInterval   = config.getDuration("ambience.event-bus.polling-interval").toScala
  val InitialReview  = config.getDuration("ambience.event-bus.initial-review").toScala
  val ExpireAfterMs  = config.getDuration("ambience.event-bus.expire-after").toScala.toMillis
  val systemId       = config.getString("ambience.systemId")

  // This call must stay after the settings above, because poll reads PollInterval, which would
  // still be null if the call came first.
  poll()

  override def addEvent(eventType: String, content: Document): Unit = {
    val msg = Message(eventType, content)
    EventBus.publish(msg)
    // The TTL index built in cltn deletes the event at expireAt. For example, when 1000 plus 60000
    // ms gives 61000. The insert runs fire-and-forget, so a failure is not reported here.
    cltn.insertOneT(msg.doc.updated("expireAt" -> BsonDateTime(msg.when + ExpireAfterMs)))
      .runAsyncAndForget(Scheduler.global)
  }

  def getEventsSinceO(when: BsonDateTime): Observable[Document] =
    // The ascending order makes the last document the newest, which pollT saves as the next
    // cursor.
    cltn.findO(
      and(
        Filters.ne("elxSystemId", BsonString(EventBus.systemId)),
        gt("elxWhen", when)),
      FindOptions.sorts(Sorts.ascending("elxWhen")))

  def poll(): Unit = {
    log.info("Polling started")
    Observable.intervalAtFixedRate(PollInterval)
      .mapEval(_ => pollT().onErrorHandle(e => log.error("Event bus poll failed", e))).completedL
      .runToFuture(Scheduler.global) // and forget
  }

  def pollT(): Task[Unit] =
    for {
      lw   <- loadLastWhen()
      docs <- getEventsSinceO(lw).toListL
      // The cursor is saved before publishing. An empty batch leaves it unchanged.
      _    <- docs.lastOption
                .flatMap(_.get[BsonDateTime]("elxWhen"))
                .map(saveLastWhen)
                .getOrElse(Task.unit)
      _    <- Task(EventBus.publishAll(docs map Message.apply))
    } yield ()

  def loadLastWhen(): Task[BsonDateTime] =
    ambCltn.findOneO(Filters.eq("_id", BsonString("EventBus"))).firstOptionL.map { optDoc =>
      optDoc
        .flatMap(_.get[BsonDateTime](systemId))
        .getOrElse(BsonDateTime(System.currentTimeMillis - InitialReview.toMillis))
    }

  def saveLastWhen(when: BsonDateTime): Task[Unit] =
    ambCltn.updateOneT(
      Filters.eq("_id", BsonString("EventBus")),
      set(systemId, when),
      UpdateOptions().upsert(true),
    ).void

  lazy val cltn: RichMongoCollection = {
    val c = new RichMongoCollection(mongoDB.database.getCollection("EventBus"))

    // remove entries without an expiry, then ensure the query index and the TTL index
    val expiryIndexOptions: IndexOptions = (new IndexOptions).expireAfter(0L, SECONDS)
    val tasks: Task[Unit] = for {
        // Documents without expireAt can never be removed by the TTL index. The index tasks run
        // asynchronously, so c is returned before they finish.
        _ <- c.deleteManyT(exists("expireAt", false))
        _ <- c.createIndexT(Indexes.ascending("elxWhen"))
        _ <- c.createIndexT(Document("expireAt" -> BsonInt32(1)), expiryIndexOptions)
      } yield ()
    tasks.runToFuture(Scheduler.global)

    c
  }

  // "Ambience" collection
  lazy val ambCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("Ambience"))

}
