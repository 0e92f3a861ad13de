/*
 * Defines the contract for restarting the service and tracking running jobs, plus a default that
 * refuses restarts and ignores restart hooks. The default keeps one shared atomic counter: runJob
 * raises it before the wrapped task runs and lowers it on finish or cancel, and currentJobCount
 * reads it.
 */
package ambience.api

import monix.eval.Task
import com.alvator.arch.LoggingHelper2
import monix.execution.atomic.AtomicInt
import ambience.module.UserDB

trait Lifecycle {
  def isRestartSupported: Boolean

  def restart(user: UserDB.User): Task[String]

  def runJob[T](task: Task[T]): Task[T]

  def currentJobCount: Task[Int]

  def onRestartRequest(task: Task[Unit]): Unit
}

object NoLifecycle extends Lifecycle with LoggingHelper2 {
  private val jobCount = AtomicInt(0)

  /**
   * Task.apply defers the increment, so each run of this shared value changes the counter again.
   */
  val incJobCount: Task[Unit] = Task.apply(jobCount.increment())
  val decJobCount: Task[Unit] = Task.apply(jobCount.decrement())
  
  override def isRestartSupported: Boolean = false
  override def restart(user: UserDB.User): Task[String] = Task.now("Restart not supported")
  
  // tracks running jobs; the count drops again whether the job finishes or is cancelled
  override def runJob[T](task: Task[T]): Task[T] = {
    incJobCount.flatMap(_ => task).doOnCancel(decJobCount).doOnFinish(_ => decJobCount)
  }
  
  /**
   * Task.now reads the counter when this method is called, not when the returned Task runs.
   */
  override def currentJobCount: Task[Int] = Task.now(jobCount.get())

  /**
   * The given task is dropped and never run.
   */
  override def onRestartRequest(task: Task[Unit]): Unit = {}
}
