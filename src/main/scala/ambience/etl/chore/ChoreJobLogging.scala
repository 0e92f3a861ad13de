/*
 * Keeps job log entries in memory in order, first the user's authentication entry, then start and
 * end markers around the job.
 */
package ambience.etl.chore

import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper.*
import com.alvator.arch.job.*

import scala.collection.mutable.ListBuffer

class ChoreJobLogging(
  jobType: String,
  user: User,
  logLevel: Level
) extends IJobLogging:
  protected val entries = new ListBuffer[JobEntry]

  // Runs at construction, after entries exists, so this entry comes before those added by begin().
  add(JobAuthentication("", user.name))

  def level: Level = logLevel
  def add(entry: JobEntry): Unit = entries += entry
  def getJobLog(): JobLog = new JobLog(entries.toList)
  /**
   * Returns the most recently added JobResult, or None if none was added.
   */
  def lastJobResult(): Option[JobResult] = entries.collect { case r: JobResult => r }.lastOption
  override def begin(): Unit = { add(JobStarted()); add(JobInfo(jobType, s"Begin $jobType")) }
  override def end(): Unit = { add(JobInfo(jobType, s"End $jobType")); add(JobEnded()) }
