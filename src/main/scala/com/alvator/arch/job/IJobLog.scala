package com.alvator.arch.job

import com.alvator.api.SchedulerAPI.TriggerStatus

/** The entries of a job's run, and its outcome. */
trait IJobLog {
  def entries: List[JobEntry]

  /** Milliseconds from the first entry to the last. */
  def elapsedTime: Long =
    if (entries.isEmpty) 0L else entries.map(_.timestamp).max - entries.map(_.timestamp).min

  /** Pages and bytes the job's output reported (0 when it reported none). */
  def pageCount: Long = entries.collect { case JobPageCount(n) => n }.sum
  def byteCount: Long = entries.collect { case JobByteCount(n) => n }.sum

  /**
   * StartedButNotFinished after a timeout or when the job started and never ended; Failed after an exception, an
   * error or an unable-to-complete; Completed otherwise.
   */
  def statusCode: TriggerStatus = {
    def has(p: JobEntry => Boolean) = entries.exists(p)
    if (has(_.isInstanceOf[JobTimeout])) TriggerStatus.StartedButNotFinished
    else if (has { case _: JobException | _: JobError | _: JobUnableToComplete => true; case _ => false }) TriggerStatus.Failed
    else if (has(_.isInstanceOf[JobStarted]) && !has(_.isInstanceOf[JobEnded])) TriggerStatus.StartedButNotFinished
    else TriggerStatus.Completed
  }
}

final class JobLog(val entries: List[JobEntry]) extends IJobLog {
  override def toString: String = entries.mkString("JobLog(", ", ", ")")
}
