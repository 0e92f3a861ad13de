package ambience.queue

import ambience.framework.{EventBus, HAEventBus2}
import com.alvator.arch.Elixir
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/* Events generate by the job queue
 */
//noinspection TypeAnnotation
object QueueEvent {

  /* The set of permitted queue events
   */
  sealed trait QueueEvent {
    /**
     * Event name posted on the bus, prefixed "JobQueue/".
     */
    def id: String
  }
  case object Added extends QueueEvent {
    val id: String = "JobQueue/Added"
  }
  case object Poll extends QueueEvent {
    val id: String = "JobQueue/Poll"
  }
  case object Cancelled extends QueueEvent {
    val id: String = "JobQueue/Cancelled"
  }
  case object Completed extends QueueEvent {
    val id: String = "JobQueue/Completed"
  }
  case object Deleted extends QueueEvent {
    val id: String = "JobQueue/Deleted"
  }
  case object Processing extends QueueEvent {
    val id: String = "JobQueue/Processing"
  }
  case object JobTimeout extends QueueEvent {
    val id: String = "JobQueue/JobTimeout"
  }
  case object Failed extends QueueEvent {
    val id: String = "JobQueue/Failed"
  }

  /* A shortcut for an empty document, which is often
   * passed
   */
  val EmptyDocument: Document = Document()

  // The event bus to post to (determined at first post)
  lazy val evtBus = Elixir.get[EventBus]
  /**
   * Any bus other than HAEventBus2 counts as polling; like evtBus, the answer is fixed at first
   * use.
   */
  lazy val isPollingEventBus: Boolean = !evtBus.isInstanceOf[HAEventBus2]

  /* Add an event with a document
   */
  def addEvent(evt: QueueEvent, qId: QId): Unit = addEvent(evt, Document("qId" -> BsonString(qId.value)))
  def addEvent(evt: QueueEvent, qId: QId, doc: Document): Unit =
    // The qId argument replaces any "qId" already in doc, so the posted id always matches the
    // argument.
    addEvent(evt, doc.updated("qId" -> BsonString(qId.value)))
  def addEvent(evt: QueueEvent, doc: Document = EmptyDocument): Unit = evtBus.addEvent(evt.id, doc)

  /* Extract the qId from the document following a QueueEvent
   */
  def qId(doc: Document): Option[QId] = {
    // Gives None when the document lacks "qId" or holds it as a non-string, e.g. an event posted
    // with EmptyDocument.
    for { bsValue <- doc.get[BsonString]("qId") } yield QId(bsValue.getValue)
  }
}
