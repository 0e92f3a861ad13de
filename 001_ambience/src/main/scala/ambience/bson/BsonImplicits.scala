package ambience.bson

import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** Short names for a record, a stream of records and a record to come. */
object BsonImplicits {
  type DOC = Document
  type DOCS = Observable[Document]
  type MDOC = Task[Document]
}
