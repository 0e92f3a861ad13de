/*
 * Stamps BSON event documents with a type, the clock time and the configured system id, and fans
 * them out to subscribers through one shared stream. A Var holds the latest message, and its
 * publish view is connected when the object initialises. Subscribers receive only messages emitted
 * after they subscribe, each behind its own drop-oldest buffer.
 */
package ambience.framework

import monix.execution.Scheduler.Implicits.global
import monix.reactive.subjects.Var
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import monix.reactive.{Observable, OverflowStrategy}
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

trait EventBus {
  def addEvent(eventType: String, content: Document): Unit
}

object EventBus extends LoggingHelper2 {
  lazy val clock: Clock = Elixir.get[Clock]
  lazy val systemId: String = Elixir.get[com.typesafe.config.Config].getString("ambience.systemId")
  lazy val bsonSystemId: BsonString = BsonString(systemId)

  object Message {
    def apply(s: String): Message = Message(Document("elxEventType" -> s, "elxWhen" -> BsonDateTime(clock.now), "elxSystemId" -> bsonSystemId))
    /**
     * updated overwrites any caller-supplied elxEventType, elxWhen or elxSystemId in doc.
     */
    def apply(s: String, doc: Document): Message = Message(doc.updated("elxEventType" -> s, "elxWhen" -> BsonDateTime(clock.now), "elxSystemId" -> bsonSystemId))
  }

  final case class Message(doc: Document) {
    /**
     * A missing or differently typed field yields an empty string or 0 rather than an error.
     */
    lazy val eventType: String = doc.get[BsonString]("elxEventType").map(_.getValue).getOrElse("")
    lazy val when: Long = doc.get[BsonDateTime]("elxWhen").map(_.getValue).getOrElse(0)
    lazy val systemId: String = doc.get[BsonString]("elxSystemId").map(_.getValue).getOrElse("")

    def toLongString = eventType + " " + doc
  }

  // Shared hot publisher over the latest message, connected once at start-up
  private val Events: Var[Message] = Var[Message](Message("kernel/init"))
  private val EventsPublisher = Events.publish
   EventsPublisher.connect()

  def events: Observable[Message] = events(100)
  def events(bufferSize: Int): Observable[Message] =
    // A slow subscriber keeps at most bufferSize pending messages, discarding the oldest first.
    EventsPublisher.whileBusyBuffer(OverflowStrategy.DropOld(bufferSize))

  def events(filter: Message => Boolean, bufferSize: Int): Observable[Message] =
    EventsPublisher.filter(filter).whileBusyBuffer(OverflowStrategy.DropOld(bufferSize))

  /**
   * Assigning the Var pushes msg to every current subscriber.
   */
  def publish(msg: Message): Unit = Events.:=(msg)

  def publishAll(msgs: List[Message]): Unit = msgs.foreach(publish(_))
}
