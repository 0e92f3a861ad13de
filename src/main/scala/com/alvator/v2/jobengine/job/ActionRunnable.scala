/*
 * Runs an action task by building an implementation from the task's text and running it, or warns
 * the job context when none is built.
 */
package com.alvator.v2.jobengine.job

import com.alvator.chore.JobContext
import com.alvator.chore.action.ActionImplementation
import com.alvator.chore.model.{Action, Task}

class ActionRunnable extends TaskRunnable {
  private var _task: Action = _

  def getTask(): Task = _task

  /**
   * Throws ClassCastException for any task that is not an Action.
   */
  def setTask(task: Task): Unit = _task = task.asInstanceOf[Action]

  def run(cxt: JobContext): Unit = ActionImplementation build _task.getText match {
    case Some(ai) => ai.run()
    case None => cxt.warn("Action", "No action defined")
  }
}
