/*
 * Reuses MongoDBWriter's Info, panel, batch window and insertBatch, so both steps share their
 * settings and editor. Records are buffered into batches, and each batch's records are re-emitted
 * in their order only after its insert completes.
 */
package ambience
package etl
package mongodb

import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import serverui._

/** Writes the records to a collection, as MongoDBWriter does, and passes them on unchanged. */
object MongoDBTeeWriter extends PanelBuilder with LoggingHelper2 {
  import ConnectionPool._
  import MongoDBWriter.{Info, BufferWindow, insertBatch}

  val stepType = ETLStepType("mongodb.TeeWriter")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success the flow is run with the decoded settings.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info)(_))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The pool is looked up when the flow is applied to a stream, not at build time.
    getPool(info.pool) match {
      case Some(db) =>
        val cltn = new RichMongoCollection(db.getCollection(info.collection))
        // A batch closes when BufferWindow elapses or batchSize records arrive; max 1 turns a zero
        // or negative size into 1. concatMap inserts batches one after another.
        from.bufferTimedAndCounted(BufferWindow, info.batchSize max 1)
          .concatMap(docs => insertBatch(cltn, docs).concatMap(_ => Observable.fromIterable(docs)))
      case None =>
        Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = MongoDBWriter.buildPanel(cxt, step)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    MongoDBWriter.savePanel(cxt, step, results)
}
