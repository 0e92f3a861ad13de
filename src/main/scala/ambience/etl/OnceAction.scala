package ambience.etl

import com.alvator.arch.LogMessage
import monix.eval.Task

/** A flow that runs the action once, when the stream starts, then passes the records on; a failed action is logged and ends the stream. */
object OnceAction {
  def apply(cxt: Builder.Context, action: Task[Unit]): BsonFlow = from =>
    monix.reactive.Observable.fromTask(action.onErrorHandleWith { ex =>
      cxt.logT(LogMessage.ErrorEx(s"Action failed: $ex", ex)) >> Task.raiseError(ex)
    }).flatMap(_ => from)
}
