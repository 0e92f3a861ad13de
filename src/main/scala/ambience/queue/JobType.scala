package ambience.queue

/** Type of the Job - maps to a JobRunner
  *
  * {{{
  *   val myJob = JobType("myJob")
  * }}}
  *
  * @param value
  *   Name of the job type
  */
case class JobType(value: String) extends AnyVal
