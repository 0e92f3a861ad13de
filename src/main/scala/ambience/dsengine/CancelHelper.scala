/*
 * Turns blocking code into a cancellable monix Task by running it on the scheduler and
 * interrupting its thread on cancel. The worker and the cancel token race for one atomic thread
 * slot, and the worker absorbs any interrupt before returning its thread.
 */
package ambience.dsengine

import com.alvator.arch.LoggingHelper2
import com.alvator.data2.DefaultPushContext
import monix.eval.Task
import monix.execution.atomic.Atomic

import scala.util.control.NonFatal

object CancelHelper extends LoggingHelper2 {

  class CancellablePushContext extends DefaultPushContext {

    /**
     * Thread.interrupted both reads and clears the current thread's interrupt flag, so abort is
     * reported once per interrupt.
     */
    override def isAborted(): Boolean = Thread.interrupted() || super.isAborted()

  }

  def blocking[A](f: => A): Task[A] = {
    Task.cancelable0 { (scheduler, cb) =>
      val thread = Atomic(None: Option[Thread])
      val wasInterrupted = Atomic(false)

      scheduler.execute(new Runnable {
        override def run(): Unit = {
          val th = Thread.currentThread()
          val update = Some(th)
          var started = false
          try {
            // Fails if cancel already emptied the slot, so f never starts.
            if (thread.compareAndSet(None, update)) {
              started = true
              scala.concurrent.blocking(cb.onSuccess(f))
            }
          } catch {
            case _: InterruptedException =>
            case NonFatal(e) =>
              cb.onError(e)
          } finally {
            // If the slot no longer holds this thread, cancel took it; wait for its interrupt,
            // then clear it so it doesn't reach the thread's next job.
            if (started && !thread.compareAndSet(update, null)) {
              // Cancellation was successful, now we need to spin-lock until
              // the thread gets interrupted
              while (!wasInterrupted.get()) Thread.`yield`()
              // reset interrupt flag
              Thread.interrupted()
            }
          }
        }
      })

      Task {
        thread.getAndSet(null) match {
          case None | null =>
          case Some(th) =>
            log.info("Interrupting thread")
            th.interrupt()
            wasInterrupted.set(true)
        }
      }
    }
  }

}
