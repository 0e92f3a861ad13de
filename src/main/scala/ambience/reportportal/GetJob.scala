/*
 * Serves a finished queued job's report as an HTTP response. `apply` asks the `SystemQueueManager`
 * for the result stored under the id for this user, decodes that BSON document into a report, and
 * passes its metadata and bytes to `toResponse`. `toResponse` sets Content-Type from the report's
 * MIME type and chooses the Content-Disposition from the download flag.
 */
package ambience.reportportal

import ambience.api.ReportEngine.ReportMetadata
import ambience.module.UserDB.User
import ambience.queue.SystemQueueManager.ResultAvailable
import ambience.queue.{JobQueueStorage, QId, SystemQueueManager}
import com.alvator.arch.Elixir.get
import com.alvator.arch.{LoggingHelper2, SyncDataBytes}
import com.alvator.gravity.Gravity.Header.ContentType
import com.alvator.gravity.Gravity.{Header, Headers, NotFoundResponse, NotFoundResponseT}
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.GravityResponse
import monix.eval.Task

object GetJob extends LoggingHelper2 {

  def apply(user: User, id: String, download: Boolean): Task[GravityResponse] =
    get[SystemQueueManager]
      .getResult(user, QId(id).value)
      .flatMap {
        case ResultAvailable(doc) =>
          JobQueueStorage.bsonToReport(doc).map {
            case Right(report) => toResponse(report.metadata, report.bytes, download)
            // A decode failure is logged and then answered with the same not-found response as a
            // missing result, so the caller cannot tell the two apart.
            case Left(msg)     => log.error(msg.value); NotFoundResponse
          }
        // Every result state other than `ResultAvailable` becomes not found without logging.
        case _ =>
          NotFoundResponseT
      }

  def toResponse(rm: ReportMetadata, bytes: SyncDataBytes, download: Boolean): GravityResponse = {
    val contentType = ContentType(rm.mimeType.value)
    val contentDisposition = getContentDisposition(rm.filename, download)
    val headers = Headers(contentType, contentDisposition)
    GravityResponse(headers = headers, body = bytes)
  }

  /**
   * True marks the file as an attachment to save, false as inline content to show.
   */
  def getContentDisposition(filename: String, download: Boolean): Header =
    download match {
      case true  => ContentDisposition.attachment(filename)
      case false => ContentDisposition.inline(filename)
    }
}
