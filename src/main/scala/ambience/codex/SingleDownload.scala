/*
 * Serves one record of a collection as a downloadable JSON file. apply combines the caller's
 * filter with an id match and a check that the name field exists, loads the first match, and
 * passes it to buildResponse. buildResponse names the attachment from the name field plus the
 * extension and pairs the response with an audit action. A record without a string name yields a
 * failure audit and a not-found response.
 */
package ambience.codex

import java.nio.charset.StandardCharsets

import ambience.codex.BulkDownload.RelaxedJsonSettings
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.Action
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.{Eq, Exists}
import com.alvator.codex.{CodexCollection, CodexFilter}
import monix.eval.Task
import org.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch.DataBytes
import com.alvator.arch.MimeTypes
import com.alvator.gravity.Gravity
import com.alvator.gravity.GravityResponse

object SingleDownload extends LoggingHelper2 {

  final case class Result(action: Action, response: GravityResponse)

  def apply(
    cltnT: Task[CodexCollection],
    extension: String,
    userFilter: CodexFilter,
    id: BsonValue,
    nameField: String
  ): Task[Result] = {
    // The name-field existence check means a record the user can see but that lacks a name is
    // treated the same as a missing one.
    val filter = CodexFilter.And(Seq(userFilter, Eq("_id", id), Exists(nameField)))
    for {
      cltn <- cltnT
      // a missing record becomes an id-only document, which has no name field and so yields NotFound
      record <- cltn.findO(filter).firstOptionL.map(_.getOrElse(Document("_id" -> id)))
      reply <- Task.now(buildResponse(record, extension, nameField))
    } yield reply
  }

  def getName(doc: Document, nameField: String): Option[String] =
    doc.get[BsonString](nameField).map { s => s.getValue }

  def buildResponse(doc: Document, extension: String, nameField: String): Result = {
    getName(doc, nameField) match {
      case Some(name) =>
        val fullName = s"$name.$extension"
        val contentType = Gravity.Header.ContentType(MimeTypes.JSON.value)
        // The file name is cleaned so it can be used safely in the header.
        val contentDisposition = GravityResponse.ContentDisposition.attachment(safe(fullName))
        val headers = Gravity.Headers(List(contentType, contentDisposition))
        val bytes = DataBytes(doc.toJson(RelaxedJsonSettings).getBytes(StandardCharsets.UTF_8))
        Result(AuditAPI.Success(fullName, "download"), GravityResponse(headers = headers, body = bytes))
      case None =>
        log.info(s"Can't get name field $nameField from $doc")
        // doc("_id") is always present here, because apply substitutes an id-only document when no
        // record matches.
        Result(AuditAPI.Failure(s"${doc("_id")}", "download"), Gravity.NotFoundResponse())
    }
  }

  /**
   * Path and drive separators become underscores, e.g. "a/b:c.json" becomes "a_b_c.json".
   */
  def safe(fullName: String): String = {
    fullName
      .replace("\\", "_")
      .replace("/", "_")
      .replace(":", "_")
  }

}
