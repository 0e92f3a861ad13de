/*
 * Serves a stored result file by content id. apply fetches the record with its content, and
 * toResponse turns it into a response. The Content-Type comes from the record's mime type, and the
 * Content-Disposition is attachment or inline depending on the download flag. A lookup error is
 * logged and answered with the not-found response.
 */
package ambience
package reportportal

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity
import com.alvator.gravity.GravityResponse
import monix.eval.Task

import api.BinaryStore
import module.UserDB.User
import ReportPortalAPI.RecordInfoWithContent

/**
 * Returns a stored result file.
 */
object GetResult extends LoggingHelper2 {

  /** Result is the actual content being requested. */
  def apply(user: User, id: String, download: Boolean): Task[GravityResponse] =
    for {
      rec <- ReportPortalAPI.getRecordWithContent(user, BinaryStore.ContentId(id))
    } yield {
      rec match {
        case Right(rwc) => toResponse(rwc, download)
        // Every Left becomes the same not-found response, so the client cannot tell which error
        // occurred.
        case Left(err) =>
          log.apply(err)
          Gravity.NotFoundResponse
      }
    }

  def toResponse(rwc: RecordInfoWithContent, download: Boolean): GravityResponse = {
    val contentType = Gravity.Header.ContentType(rwc.info.mimeType.value)
    val contentDisposition = getContentDisposition(rwc.info.filename, download)
    val headers = Gravity.Headers(contentType, contentDisposition)
    GravityResponse(headers = headers, body = rwc.content.bytes)
  }

  def getContentDisposition(filename: String, download: Boolean): Gravity.Header = {
    // attachment asks a browser to save the file under filename, while inline lets it display the
    // file in place.
    if (download) GravityResponse.ContentDisposition.attachment(filename)
    else GravityResponse.ContentDisposition.inline(filename)
  }

}
