/*
 * Forwards each added event straight to EventBus.publish, wrapped in a Message.
 */
package ambience.framework

import org.mongodb.scala.bson.collection.immutable.Document

class LocalEventBus extends EventBus {
  override def addEvent(eventType: String, content: Document): Unit = EventBus.publish(EventBus.Message(eventType, content))
}
