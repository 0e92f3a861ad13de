package ambience.bson

import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** Short names for a record, a stream of records, a record to come and a step's build context. */
object BsonImplicits {
  type DOC = Document
  type DOCS = Observable[Document]
  type MDOC = Task[Document]
  type CTX = ambience.etl.Builder.Context
}
