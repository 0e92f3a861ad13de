/*
 * Runs a command task only when the caller is an administrator. It builds a command from the
 * task's text and hands it to the command runner with the caller's credentials and the job
 * context. Otherwise it records an unable-to-complete entry.
 */
package com.alvator.v2.jobengine.job

import com.alvator.arch.job.{JobLogging, JobUnableToComplete}
import com.alvator.arch.security.Authentication
import com.alvator.chore.JobContext
import com.alvator.chore.command.{CommandImplementation, CommandRunner}
import com.alvator.chore.model.{Command, Task}

class CommandRunnable extends TaskRunnable {
  import JobLogging._
  val TYPE = "Command"

  private var _task: Command = _

  /**
   * Throws ClassCastException for any task that is not a Command.
   */
  def setTask(t: Task): Unit = _task = t.asInstanceOf[Command]

  def getTask(): Task = _task

  def run(cxt: JobContext): Unit = {

    cxt.debug(TYPE, "begin")

    if (Authentication.isAdmin) {
      CommandImplementation build _task.getText match {
        case Some(ci) => CommandRunner.run(Authentication.credentials, cxt, ci)
        case None => cxt.warn(TYPE, "No command defined")
      }
    } else
      add(JobUnableToComplete("ignoring request, not run as administrator"))

    cxt.debug(TYPE, "end")
  }
}
