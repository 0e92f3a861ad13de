package ambience.scheduler

import scala.language.implicitConversions

import ambience.api.Jobs.JobId

object Defns {
  /** Job ids are kept and compared as plain strings in the scheduler's documents and results. */
  implicit def jobIdToString(id: JobId): String = id.value
}
