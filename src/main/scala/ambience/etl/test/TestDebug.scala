/*
 * Passes every record through unchanged while logging it as two-space-indented JSON at debug
 * level; build ignores the step's settings and always succeeds.
 */
package ambience.etl.test

import ambience.etl.Builder.Context
import ambience.etl._
import com.alvator.arch.LogMessage.Debug
import com.alvator.arch.LoggingHelper2
import io.circe.parser._
import monix.eval.Task
import monix.reactive.Observable

/** Step that logs each record as formatted JSON at debug level. */
object TestDebug extends Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("test.Debug")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { (doc: ETLRecord) =>
      // The record's JSON text is reparsed with circe only to pretty-print it.
      parse(doc.toJson()) match {
        case Right(json) => cxt.logRecord(doc, Debug(json.spaces2))
        // Unparseable JSON skips logging, but the record still flows on.
        case Left (_)    => Task.now(doc)
      }
    }
}
