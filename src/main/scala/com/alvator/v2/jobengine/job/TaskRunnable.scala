package com.alvator.v2.jobengine.job

import scala.collection.mutable.ListBuffer

import com.alvator.chore.JobContext
import com.alvator.chore.model.Task

/** Runs one task of a job; RunJob makes it through its one public no-argument constructor. */
trait TaskRunnable {
  def setTask(t: Task): Unit
  def getTask(): Task
  def run(cxt: JobContext): Unit
}

/** Runs a composite task: the runnables of its enabled children. */
trait CompositeRunnable extends TaskRunnable {
  def addRunnable(r: TaskRunnable): Unit
}

/** A task that failed; RunJob logs and rethrows it. */
class TaskException(msg: String, cause: Throwable = null) extends RuntimeException(msg, cause)
/** A failure that a later run may not meet (a timeout, a file that could not be read). */
class RecoverableException(cause: Throwable) extends TaskException(String.valueOf(cause), cause)
/** A failure that running again does not mend (a missing report, bad addresses). */
class NonRecoverableException(msg: String) extends TaskException(msg)

/** The base of the runnables: the task they were given, the children of composites. */
abstract class BaseRunnable extends TaskRunnable {
  private var task: Task = null
  def setTask(t: Task): Unit = task = t
  def getTask(): Task = task
}

abstract class BaseCompositeRunnable extends BaseRunnable with CompositeRunnable {
  protected val runnables: ListBuffer[TaskRunnable] = ListBuffer.empty
  def addRunnable(r: TaskRunnable): Unit = runnables += r
  /** The children in order, OnFailure blocks left out (they run only when a sibling fails). */
  def runAll(cxt: JobContext): Unit = {
    val (onFailure, steps) = runnables.toList.partition(_.isInstanceOf[OnFailureRunnable])
    try steps.foreach(_.run(cxt))
    catch {
      case ex: Exception =>
        cxt.error(getTask().getTypeName, s"Failed: $ex")
        onFailure.foreach(_.run(cxt))
        throw ex
    }
  }
}
