package ambience.queuemonitor

/** The body of job/bulk/priority: the queued jobs (ids) to give the new priority. */
final case class BulkPriorityRequest(ids: Set[String], priority: Int)
