/*
 * Builds a step that wraps its input with an Info log action and emits nothing downstream; build
 * always succeeds.
 */
package ambience.etl.test

import ambience.etl.Builder.Context
import ambience.etl._
import com.alvator.arch.LogMessage.Info
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.reactive.Observable

/** Step that logs once and emits no records. */
object TestEmpty extends Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("test.Empty")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // ignoreElements drops every record but still forwards completion or error, so downstream sees
    // an empty stream.
    OnceAction(cxt, logAction(cxt)).apply(from).ignoreElements

  def logAction(cxt: Context): Task[Unit] = cxt.logT(Info("Empty"))
}
