/*
 * Builds the MongoDB document that queues a report job from a user and a report request. Job type,
 * priority and an optional delay come from the request parameters. The job type falls back to a
 * default chosen from the template path's extension.
 */
package ambience.api

import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import com.alvator.arch.DataBytes
import com.alvator.arch.MimeType
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch.SyncDataBytes
import ambience.queue.QueueUtil._

object ReportEngine extends LoggingHelper2 {

  final case class TemplatePath(value: String) extends AnyVal
  final case class Template(bytes: DataBytes)

  final case class Request(
    path: TemplatePath, 
    mimeType: MimeType, 
    params: Json, 
    renderDetails: Json)

  /**
   * Both outcomes carry a job log document, so failed jobs still keep their log.
   */
  type Result = Either[Error, Report]

  final case class ReportMetadata(
    filename: String, 
    length: Long, 
    mimeType: MimeType, 
    jobLog: Document)

  final case class Report(metadata: ReportMetadata, bytes: SyncDataBytes)
  final case class Error(value: String, jobLog: Document)

  def buildRequestDocument(user: User, request: Request): Document = {
    // The check is case-sensitive: "invoice.docx" gives "docx", but "invoice.DOCX" or
    // "invoice.odt" gives "rml".
    val defaultJobType = 
      if (request.path.value.endsWith(".docx")) "docx" else "rml"
    // Parameters are stored as a compact JSON string, while renderDetails is parsed into a nested
    // BSON document.
    val base = Document(
      "jobType"       -> getJobType(request.params, defaultJobType),
      "jobPriority"   -> BsonInt32(getJobPriority(request.params)),
      "user"          -> BsonString(user.id),
      "email"         -> BsonString(user.email),
      "path"          -> BsonString(request.path.value),
      "mimeType"      -> BsonString(request.mimeType.value),
      "parameters"    -> BsonString(request.params.noSpaces),
      "renderDetails" -> BsonDocument(request.renderDetails.noSpaces))

    // The document is immutable, so updated returns a copy, and "runAfter" is present only when a
    // time is found.
    getRunAfter(request.params) match {
      case Some(ms) => base.updated("runAfter", BsonDateTime(ms))
      case None => base
    }
  }
}
