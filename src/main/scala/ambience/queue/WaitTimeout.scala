/*
 * Runs a one-shot wait-timeout check for a queue handler at an absolute deadline. Building the
 * class starts a delayed Task at once. When the Task fires, it runs the handler's timeout only if
 * the handler is still added, then cancels itself.
 */
package ambience.queue

import ambience.SystemScheduler.global
import com.alvator.arch.LoggingHelper2
import monix.eval.Task

class WaitTimeout(handler: QueueJobHandler, waitTimeoutAtMs: Long) extends LoggingHelper2 {
  import QueueUtil._
  /**
   * Deadline minus the current time, so a deadline 2000 ms ahead yields 2000.
   */
  val waitTimeoutMs = waitTimeoutAtMs - System.currentTimeMillis()
  log.info("WaitTimeout " + handler.qId + " waitTimeout =" + waitTimeoutMs + " ms")

  // Runs the timeout check once the remaining wait time has elapsed
  private val cancelable = (
    for {
      _ <- Task.unit.delayExecution(getDuration(waitTimeoutMs))
      _ <- test()
    } yield ()
  ).runToFuture

  def test(): Task[Unit] = if (handler.isAdded.get()) doWaitTimeout() else cancelT()

  def doWaitTimeout(): Task[Unit] =
    for {
      _ <- handler.doWaitTimeout()
      _ <- cancelT()
    } yield ()

  def cancel(): Unit = cancelable.cancel()
  def cancelT(): Task[Unit] = Task(cancel())
}
