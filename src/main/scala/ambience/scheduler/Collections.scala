/*
 * Builds lazy tasks that each look up one named collection in the codex database fetched from
 * Elixir; each task is memoized, so the lookup runs once and every caller shares it.
 */
package ambience
package scheduler

import cats.implicits._

import Defns._

import com.alvator.codex._
import com.alvator.codex.Projections._

object Collections {
  import monix.execution.Scheduler.Implicits.global
  import com.alvator.arch.Elixir

  import monix.eval._

  lazy val codexDB = Elixir.get[CodexDB]

  lazy val triggersCltnT: Task[CodexCollection] =
    // Monix memoize also caches a failure, so a failed lookup is not retried.
    codexDB.getCodexCollection("SchedulerTriggers").memoize

  lazy val etlJobsCltnT: Task[CodexCollection] = 
    codexDB.getCodexCollection("ETLJobs").memoize

  lazy val chainsetsCltnT: Task[CodexCollection] = 
    codexDB.getCodexCollection("ChainSets").memoize

  lazy val jobQueueCltnT: Task[CodexCollection] = 
    codexDB.getCodexCollection("JobQueue").memoize

  lazy val calendarCltnT: Task[CodexCollection] = 
    codexDB.getCodexCollection("SchedulerCalendars").memoize

}
