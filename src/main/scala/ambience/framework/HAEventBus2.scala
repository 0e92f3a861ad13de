/*
 * Fans events out across systems through a capped collection. Local events are published in
 * process and inserted into the collection. Building the bus creates the collection (treating
 * error 48 as already existing) and starts tail(). tail() streams documents from other systems and
 * republishes those newer than a per-system timestamp kept in the Ambience collection. It advances
 * that timestamp after each publish and restarts itself when the cursor completes.
 */
package ambience.framework

import scala.jdk.DurationConverters._
import ambience.SystemScheduler._
import ambience.framework.EventBus.{Message, publish}
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.alvator.mongodb.RichObservable._
import com.mongodb.MongoCommandException
import com.mongodb.client.model.CreateCollectionOptions
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates
import org.mongodb.scala.model.UpdateOptions
import org.mongodb.scala.FindObservable
import com.mongodb.CursorType

class HAEventBus2(mongoDB: MongoDB) extends EventBus with LoggingHelper2 {
  val CappedCollectionSize = mongoDB.sysConfig.config.getMemorySize("ambience.event-bus.capped-collection-size")
  val InitialReview = mongoDB.sysConfig.config.getDuration("ambience.event-bus.initial-review").toScala
  val systemId = mongoDB.sysConfig.config.getString("ambience.systemId")
  /**
   * The configured memory size is turned into an int byte count for the capped collection options.
   */
  val opts = new CreateCollectionOptions capped true sizeInBytes CappedCollectionSize.toBytesBigInteger.intValue

  lazy val cltn = new RichMongoCollection(mongoDB.database.getCollection("TailableEventBus"))
  lazy val ambCltn = new RichMongoCollection(mongoDB.database.getCollection("Ambience"))

  mongoDB.database.createCollection("TailableEventBus", opts)
      .headOption()
      .map(_ => ())
      .recover {
        case ex: MongoCommandException if ex.getErrorCode == 48 => log.info("TailableEventBus collection not created as it already exists")
        case ex => log.error(s"$ex")
      }
  // Runs in the constructor, without waiting for the createCollection call above.
  tail()
  
  def addEvent(eventType: String, content: Document): Unit = {
    val msg = Message(eventType, content)

    // Local subscribers get the event at once; the insert runs fire-and-forget, and its failure is
    // not reported here.
    publish(msg)
    cltn.insertOneT(msg.doc).runAsyncAndForget(Scheduler.global)
  }

  // Follows the capped collection; restarts itself when the tailing cursor completes
  def tail(): Unit = {
    log.info(s"Tailing started on ${EventBus.systemId}")

    val tsk =
      for {
        // Read once per tailing pass, so each restart begins from the newest saved timestamp.
        when <- loadLastWhen()
        _ <- Observable
              .fromReactivePublisher(loadEvents())
              .mapEval { doc =>
                val docWhenOpt = doc.get[org.mongodb.scala.bson.BsonDateTime]("elxWhen")
                // With a saved value of 1000, a document at 1000 is skipped and one at 1001 is
                // published; a document without elxWhen is always published.
                val shouldPublish = docWhenOpt.map { _.getValue > when.getValue }.getOrElse(true)

                debug(doc, shouldPublish)
                if (shouldPublish) {
                  val slwT = docWhenOpt.map(saveLastWhen).getOrElse(Task.unit)

                  (Task { EventBus.publish(Message(doc)) } flatMap { _ => slwT }).onErrorHandle { ex =>
                    log.error(s"Error publishing event on ${EventBus.systemId}: $ex", ex)
                  }
                } else Task.unit
              }
              .completedL
        _ = log.warn(s"Tailing completed on ${EventBus.systemId}, attempting restart")
      } yield tail()

    tsk.onErrorHandle{ ex =>
      log.error(s"Error in tailing on ${EventBus.systemId}: $ex", ex)
    }.runAsyncAndForget(Scheduler.global)
  }

  def loadEvents(): FindObservable[Document] = {
    cltn.cltn
      .find(Filters.ne("elxSystemId", EventBus.systemId))
      .cursorType(CursorType.TailableAwait)
      .noCursorTimeout(true)
  }

  def loadLastWhen(): Task[org.mongodb.scala.bson.BsonDateTime] = {
    ambCltn.findOneO(Filters.eq("_id", BsonString("TailableEventBus")))
           .firstOptionL
           .map { optDoc =>
              optDoc.flatMap(_.get[org.mongodb.scala.bson.BsonDateTime](systemId)).getOrElse {
                // With no saved value and an InitialReview of 10 minutes, events up to 10 minutes
                // old are replayed.
                org.mongodb.scala.bson.BsonDateTime(System.currentTimeMillis - InitialReview.toMillis)
              }
           }
  }

  def saveLastWhen(when: org.mongodb.scala.bson.BsonDateTime): Task[Unit] = {
    // Each system stores its timestamp in a field named by its systemId in one shared document;
    // upsert creates that document on first save.
    val updates = Updates.set(systemId, when)
    val options = UpdateOptions().upsert(true)

    ambCltn.updateOneT(Filters.eq("_id", BsonString("TailableEventBus")), updates, options).void
  }

  def debug(doc: Document, publishing: Boolean): Unit = {
    lazy val sysId = doc.get[BsonString]("elxSystemId").map(_.getValue).getOrElse("")
    lazy val evtType = doc.get[BsonString]("elxEventType").map(_.getValue).getOrElse("")
    log.debug(s"Event received from $sysId, eventType=$evtType, publishing=$publishing")
  }
}
