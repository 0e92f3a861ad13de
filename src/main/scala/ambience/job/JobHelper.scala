package ambience.job

import com.alvator.arch.job._
import com.alvator.gravity.Gravity.Header

/** A job log's summary as response headers (X-elxjob.*), for the renderers' and generators' replies. */
object JobHelper {

  /** The entries that carry a result, in log order, then the elapsed time and the status code. */
  def jobHeaders(jobLog: IJobLog): List[Header] =
    jobLog.entries.flatMap(entryHeader) ++ List(
      Header("X-elxjob.ElapsedTime", s"${jobLog.elapsedTime}"),
      Header("X-elxjob.StatusCode", s"${jobLog.statusCode.value}"))

  def entryHeader(entry: JobEntry): Option[Header] = entry match {
    case JobMimeType(value)          => Some(Header("X-elxjob.MimeType", value.value))
    case JobPageCount(value)         => Some(Header("X-elxjob.PageCount", s"$value"))
    case JobRecordCount(value)       => Some(Header("X-elxjob.RecordCount", s"$value"))
    case JobByteCount(value)         => Some(Header("X-elxjob.ByteCount", s"$value"))
    case JobResult(value)            => Some(Header("X-elxjob.Result", value))
    case JobResultUnzipped(value)    => Some(Header("X-elxjob.ResultUnzipped", value))
    case JobException(value)         => Some(Header("X-elxjob.Exception", s"${value.name} ${value.message}"))
    case JobAuthentication(_, value) => Some(Header("X-elxjob.Authentication", value))
    case _                           => None
  }
}
