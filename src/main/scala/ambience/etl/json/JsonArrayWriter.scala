/*
 * Collects every incoming record into one JSON array and emits it as a single record with its
 * UTF-8 bytes and the JSON mime type.
 */
package ambience.etl.json

import ambience.etl._
import com.alvator.arch.MimeTypes.JSON
import monix.reactive.Observable

object JsonArrayWriter extends Builder {
  val stepType = ETLStepType("json.JsonArrayWriter")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(_))

  def run(from: BsonObservable): BsonObservable = {
    // The whole stream is buffered before anything is emitted, and an empty input yields the bytes
    // of "[]".
    val tBytes = from.map(_.toJson()).toListL.map(_.mkString("[", ",", "]").getBytes("UTF-8"))
    val tDoc   = tBytes.map(b => ETLRecord("bytes" -> b, "mimeType" -> JSON.value))
    Observable.fromTask(tDoc)

  }
}
