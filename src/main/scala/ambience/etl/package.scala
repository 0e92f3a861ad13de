/** The ETL engine's basic names: a record, a step's stream transformer, an empty JSON object. */
package ambience.etl

import io.circe.Json
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** One record flowing through a chain. */
type ETLRecord = Document
val ETLRecord: Document.type = Document

/** What a built step (or a whole chain) does to the stream of records. */
type BsonFlow = Observable[ETLRecord] => Observable[ETLRecord]

object BsonFlow {
  /** What a flow gives. */
  type Result = Observable[ETLRecord]
}

type BsonObservable = Observable[ETLRecord]

type Flow[A, B] = Observable[A] => Observable[B]

object Flow {
  def lift[A, B](f: A => B): Flow[A, B] = _.map(f)
}

val EmptyJsonObject: Json = serverui.PanelBuilder.EmptyJsonObject

val EmptyJsonArray: Json = Json.arr()

/** Short names for build and save results (`import bootstrap.*`). */
object bootstrap {
  type BuildResult[A] = Either[BuildError, A]
  type TaskResult[A] = monix.eval.Task[Either[String, A]]

  extension [A, B](e: Either[A, B])
    def bimap[C, D](f: A => C, g: B => D): Either[C, D] = e.fold(a => Left(f(a)), b => Right(g(b)))
}
