/*
 * Recovers after a database error by logging, clearing the trigger's in-progress flag and
 * rerunning the module's trigger-validity check. If any step fails, it logs a warning and retries
 * the whole sequence after DatabaseRecoveryRetryInterval, with no retry limit.
 */
package ambience.scheduler

import monix.eval.Task
import com.alvator.arch.LoggingHelperT
import Model._
import SchedulerModule._
object WaitForDatabaseRecovery extends LoggingHelperT {
  def apply(fc: FiringComputer, tidn: TriggerIdName, ex: Throwable): Task[Unit] = {
    val task =
      for {
        _ ← log.infoT("Attempting database recovery")
        _ ← fc.forceInProgressFalse(tidn)
        _ ← runStartupProcess(fc.module)
      } yield ()
    // Recursive retry; the original exception is passed along unchanged.
    task onErrorHandleWith { ex2 ⇒
      for {
        _ ← log.warnT(s"recovery failed: $ex2")
        _ ← apply(fc, tidn, ex) delayExecution DatabaseRecoveryRetryInterval
      } yield ()
    }
  }

  /**
   * Fetches the collection first, then re-validates triggers against it.
   */
  def runStartupProcess(module: SchedulerModule): Task[Unit] =
    for {
      cltn ← module.startupProcess.cltnT
      _ ← log.infoT("Rechecking trigger validity")
      _ ← module.startupProcess.checkTriggerValidity(cltn)
      _ ← log.infoT("Trigger validity re-established")
    } yield ()
}
