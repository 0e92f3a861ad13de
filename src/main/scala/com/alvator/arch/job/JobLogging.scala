package com.alvator.arch.job

import scala.collection.mutable.ListBuffer
import scala.util.DynamicVariable
import scala.util.control.NonFatal

import com.alvator.arch.LoggingHelper
import com.alvator.arch.LoggingHelper.Level
import com.alvator.arch.util.ThrowableInfo
import org.slf4j.LoggerFactory

/** Collects the entries of one job's run. */
trait IJobLogging {
  def add(entry: JobEntry): Unit
  def getJobLog(): JobLog
  def level: Level

  /** Called by JobLogging.run before and after the job. */
  def begin(): Unit = add(JobStarted())
  def end(): Unit = add(JobEnded())

  /** Kept when the level is Debug or Info. */
  def info(source: String, msg: String): Unit =
    if (level == LoggingHelper.Debug || level == LoggingHelper.Info) add(JobInfo(source, msg))

  def error(source: String, msg: String): Unit = add(JobError(source, msg))
}

/** A log of its own for work run on behalf of parent (a report rendered for a job, ...), at the parent's level. */
class NestedJobLogging[T](parent: IJobLogging, val name: String) extends IJobLogging {
  private val entries = ListBuffer.empty[JobEntry]
  private val logger = LoggerFactory.getLogger(name)

  def level: Level = parent.level

  def add(entry: JobEntry): Unit = {
    logger.debug(entry.toString)
    entries.synchronized(entries += entry)
  }

  def getJobLog(): JobLog = new JobLog(entries.synchronized(entries.toList))
}

object NestedJobLogging {
  def apply[T](parent: IJobLogging, name: String): NestedJobLogging[T] = new NestedJobLogging[T](parent, name)
}

/** The job log of the current thread's job: set by run, written to by add and info. */
object JobLogging {

  /** Thrown (see unableToComplete) by work that cannot go on; run records it as JobUnableToComplete. */
  final class UnableToComplete(msg: String) extends RuntimeException(msg)

  /** Outside any run: entries go to the application log only. */
  private object NoJobLogging extends IJobLogging {
    private val logger = LoggerFactory.getLogger("JobLogging")
    def add(entry: JobEntry): Unit = logger.info(s"outside a job: $entry")
    def getJobLog(): JobLog = new JobLog(Nil)
    def level: Level = LoggingHelper.Info
  }

  private val current = new DynamicVariable[IJobLogging](NoJobLogging)

  def getInstance: IJobLogging = current.value

  def add(e: JobEntry): Unit = getInstance.add(e)

  def info(source: String, msg: String): Unit = getInstance.info(source, msg)

  def unableToComplete(msg: String): Throwable = new UnableToComplete(msg)

  /**
   * Runs body as a job logged to logger: begin, body, end. A failure of body is recorded (JobUnableToComplete or
   * JobException) and gives None; the job log comes back either way.
   */
  def run[A](logger: IJobLogging)(body: => A): (JobLog, Option[A]) =
    current.withValue(logger) {
      logger.begin()
      val result =
        try Some(body)
        catch {
          case u: UnableToComplete =>
            logger.add(JobUnableToComplete(u.getMessage))
            None
          case NonFatal(ex) =>
            logger.add(JobException(ThrowableInfo(ex)))
            None
        } finally logger.end()
      (logger.getJobLog(), result)
    }

  /** run with a new log named name, nested in the current one. */
  def run[A](name: String)(body: => A): (JobLog, Option[A]) = run(NestedJobLogging[A](getInstance, name))(body)
}
