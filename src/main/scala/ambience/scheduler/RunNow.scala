/*
 * Starts a trigger's firing on request, found by id or by name, without waiting for it. Each entry
 * point memoizes one task that logs, loads the trigger and rejects one in progress. run fires that
 * trigger in the background, and the returned task reuses the cached lookup after a one-second
 * delay, so it reports only lookup or in-progress errors.
 */
package ambience
package scheduler

import module.UserDB.User
import scheduler.Model._

import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.Scheduler

import scala.concurrent.duration._

object RunNow extends LoggingHelper2 {
  /**
   * Implicit scheduler needed by runAsyncAndForget in run.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  def byId(schedulerModule: SchedulerModule, user: User, triggerId: String): Task[Unit] = {
    // Memoized so that the background run and the returned task load and check the trigger only
    // once.
    val tTrigger = (for {
      _ <- logInfo(s"Request to run with id $triggerId by ${user.name}")
      trigger <- schedulerModule.triggerManager.loadTrigger(triggerId)
      _ <- ensureNotInProgress(trigger)
    } yield trigger).memoize

    run(schedulerModule, user, tTrigger)

    tTrigger.delayExecution(1.second).map(_ => ())
  }

  def byName(schedulerModule: SchedulerModule, user: User, triggerName: String): Task[Unit] = {
    val tTrigger = (for {
      _ <- logInfo(s"Request to run with name $triggerName by ${user.name}")
      trigger <- schedulerModule.triggerManager.loadTriggerByName(triggerName)
      _ <- ensureNotInProgress(trigger)
    } yield trigger).memoize

    run(schedulerModule, user, tTrigger)

    tTrigger.delayExecution(1.second).map(_ => ())
  }

  def run(schedulerModule: SchedulerModule, user: User, tTrigger: Task[Trigger]): Unit = {
    val batchRun =
      for {
        trigger <- tTrigger
        _ <- logInfo(s"Running ${trigger.name} (${trigger._id}) for ${user.name}")

        // A trigger without _id throws here, which fails the background run rather than the
        // caller's task.
        tidn = TriggerIdName(trigger._id.getOrElse(throw new RuntimeException("Trigger has no _id")), trigger.name)

        firing = new Firing(schedulerModule.clock, schedulerModule.firingComputer, tidn)

        triggerResult <- firing.runNow(user)
        _ <- logInfo(s"Running ${trigger.name} ${triggerResult.optId.map(id => s"as job: $id").getOrElse("")}")
      } yield ()

    batchRun.runAsyncAndForget
  }

  def ensureNotInProgress(trigger: Trigger): Task[Unit] =
    if (trigger.status.inProgress)
      Task.raiseError(new IllegalStateException(s"Trigger ${trigger.name} in progress"))
    else
      Task.now(())

  def logInfo(msg: String): Task[Unit] = Task {
    log.info(msg)
  }
}
