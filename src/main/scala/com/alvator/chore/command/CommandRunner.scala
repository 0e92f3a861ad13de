package com.alvator.chore.command

import ambience.housekeeping.{CollectionCleaner, TempCleaner}
import com.alvator.arch.{Credentials, Elixir, LoggingHelper}
import com.alvator.arch.job.{JobLogging, JobUnableToComplete}
import com.alvator.chore.JobContext
import monix.execution.Scheduler

/**
 * Runs a chore command as the given (administrator) credentials. clean-temp clears the server's old temporary
 * files and left-over temp collections (the housekeeping cleaners); the commands of the former file-system
 * store (recycle bins, versions, backups, store compaction, group access, ...) have nothing to act on in this
 * program and log that they cannot complete.
 */
object CommandRunner extends LoggingHelper {
  val TYPE = "Command"

  def run(creds: Credentials, cxt: JobContext, ci: CommandImplementation): Unit = {
    cxt.info(TYPE, s"${ci.id} run by ${creds.name}")
    ci match {
      case _: CleanTempCommand =>
        val now = System.currentTimeMillis
        val files = Elixir.get[TempCleaner].clean(now)
        val collections = Elixir.get[CollectionCleaner].cleanT(now).runSyncUnsafe()(Scheduler.global, implicitly)
        cxt.info(TYPE, s"${ci.id}: removed ${files.size} temporary files and ${collections.size} temp collections")
      case other =>
        JobLogging.add(JobUnableToComplete(s"Command ${other.id} is not supported"))
    }
  }
}
