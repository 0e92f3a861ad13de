/*
 * Starts a background loop on the global scheduler that waits the configured interval, logs, then
 * adds a Poll event, forever; apply returns at once.
 */
package ambience.queue

import QueueEvent._
import QueueManager._
import QueueUtil._
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.Scheduler

object PollRunLater extends LoggingHelper2 {
    def apply() = {
        val task = for {
            _ <- Task.unit.delayExecution(getDuration(runLaterPollIntervalMs))
            _ <- Task(log.debug("polling for RunLater"))
            _ <- Task(addEvent(Poll))
        } yield ()

        // Errors are caught per pass, so a failed pass is only logged and looping continues.
        task.onErrorHandle(ex => log.error(ex.getMessage))
          .loopForever
          .onErrorRecover { case x => log.error(s"pollRunLater terminated: $x") }
          .runAsyncAndForget(Scheduler.global)
    }
}
