package ambience.queue

import org.mongodb.scala.bson.collection.immutable.Document

/** Internal representation of a Queue Item
  * @param qId
  *   id of the Queue item
  * @param doc
  *   the actual Job
  */
case class Payload(qId: QId, doc: Document)
