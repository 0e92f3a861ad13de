package ambience.etl

import com.alvator.arch.{LogMessage, Logger}
import org.slf4j.LoggerFactory
import monix.eval.Task
import monix.reactive.Observable

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A logger that code without Tasks (a fold writing a sheet) can call at once: debug goes to the server log, the
 * other messages are kept and handed to the chain's log, tagged with the step type, when the stream ends.
 */
final class StepContext(stepType: ETLStepType) {
  private val logger = new Logger(LoggerFactory.getLogger(classOf[StepContext]))
  private val kept = new ConcurrentLinkedQueue[LogMessage]

  def debug(msg: String): Unit = logger.debug(s"${stepType.id}: $msg")

  def log(msg: LogMessage): Unit = msg match {
    case LogMessage.Debug(m) => debug(m)
    case LogMessage.None     =>
    case other               => kept.add(Builder.prefixed(s"${stepType.id}: ", other))
  }

  private[etl] def flush(cxt: Builder.Context): Task[Unit] =
    Task.defer(Task.traverse(Iterator.continually(kept.poll()).takeWhile(_ != null).toList)(cxt.logT).void)
}

object StepContext {
  def withStepContext[A](cxt: Builder.Context, stepType: ETLStepType)(f: StepContext => Observable[A]): Observable[A] =
    Observable.defer {
      val sc = new StepContext(stepType)
      f(sc).guarantee(sc.flush(cxt))
    }
}
