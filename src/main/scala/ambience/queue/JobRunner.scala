package ambience.queue

import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

trait JobRunner {
  /**
   * Report failures inside the returned Task rather than throwing before it.
   */
  def run(job: Document): Task[Document]
  // Either an updated document OR an exception or failure
}
