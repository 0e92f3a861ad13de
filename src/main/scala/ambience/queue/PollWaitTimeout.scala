/*
 * Starts a forever-repeating background loop on the global scheduler that waits the configured
 * interval, then runs queue.syncWaitTimeout; each apply call starts another loop.
 */
package ambience.queue

import QueueUtil._
import QueueManager._
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.Scheduler

object PollWaitTimeout extends LoggingHelper2 {
    def apply(queue: Queue) = {
        val task = for {
            _ <- Task.unit.delayExecution(getDuration(waitTimeoutPollIntervalMs))
            _ <- Task(log.debug("polling for WaitTimeout"))
            _ <- queue.syncWaitTimeout()
        } yield ()

        // Handling inside the loop logs a failed pass and keeps polling; the outer recover logs
        // only if the loop itself ends.
        task.onErrorHandle(ex => log.error(ex.getMessage))
          .loopForever
          .onErrorRecover { case x => log.error(s"pollWaitTimeout terminated: $x") }
          .runAsyncAndForget(Scheduler.global)
    }

}
