/*
 * Turns a template path and request parameters into a rendered report and answers the caller with
 * it. `queue` runs under the given user, sends the parameters as a JSON object to the DocX engine,
 * logs the activity, and then hands the result to one of two routes. `directReturn` sends the
 * bytes in the response body with job-log headers. `webStoreReturn` stores the bytes in the secure
 * web store and replies with their URL, either as text or as a redirect. The engine, the URL
 * prefix and the expiry are read from Elixir the first time they are used.
 */
package ambience
package docxengine

import api.{DocXEngine, ReportEngine, SecureWebStore}
import api.SecureWebStore.Expires.AfterMs
import aspose.AsposeWords
import module.*

import com.alvator.arch._
import com.alvator.arch.job._
import com.alvator.gravity._
import com.alvator.gravity.Gravity.{BadRequestResponse, Header, Headers, TempRedirectResponse}
import com.alvator.gravity.GravityResponse._
import io.circe.Json
import monix.eval.Task
import org.owasp.encoder.Encode

import java.util.UUID
import java.util.concurrent.TimeUnit.MILLISECONDS

object RenderHelper extends LoggingHelper2:
  lazy val engine: DocXEngine = Elixir.get[DocXEngine]

  lazy val secureWebStorePrefix =
    s"${Elixir.get[ProjectConfig].WebURL.stripSuffix("/")}/secure-web-store"

  /**
   * The duration comes from the configuration in milliseconds and is read on first use, so a
   * missing key fails then rather than at startup.
   */
  lazy val ExpiresAfterMs: Long =
    Elixir.get[ProjectConfig].config.getDuration("ambience.docx-engine.web-store-expiry", MILLISECONDS)

  def queue(
    user: UserDB.User, path: Path, params: Map[String, String], renderMode: RenderDocX.RenderMode
  ): Task[GravityResponse] = CurrentUser.withUser(user) {
    // Every parameter becomes a JSON string field, including control keys such as mimeType and
    // contentDisposition.
    val json = Json.fromFields(params.toList.map { case (k, v) => k -> Json.fromString(v) })
    // With no mimeType parameter the report is rendered as DOCX.
    val mimeType = params.get("mimeType").map(MimeType.apply).getOrElse(MimeTypes.DOCX)

    val request =
      ReportEngine.Request(ReportEngine.TemplatePath(path.toString), mimeType, json, Json.obj())

    engine.queueReport(user, request).flatMap {
      case Right(result) =>
        ActivityLogger.log(user, "render-docx", path, result.metadata.jobLog)
          .flatMap { _ =>
            if renderMode.webstore then webStoreReturn(user, result, renderMode)
            else directReturn(result, params)
          }

      // Only the log records the engine's error; the client gets a generic message.
      case Left(err) =>
        val response = BadRequestResponse(s"Error rendering report.")
        Task(log info s"Error rendering report. Status: $err").as(response)
    }
  }
    .map(response => response)

  def directReturn(
    result: ReportEngine.Report, params: Map[String, String]
  ): Task[GravityResponse] =
    for
      // The whole byte stream is collected into memory before the response is built.
      chunks <- result.bytes.observable.toListL
      bytes = chunks.toArray.flatten
      cd = getContentDispositionType(params, result.metadata.filename)
      jobLog = JobLogStorage.load(result.metadata.jobLog)
      mediaType = Header.ContentType(result.metadata.mimeType.value)
      headers = Headers(cd :: mediaType :: jobHeaders(jobLog))
    yield GravityResponse(headers = headers, body = DataBytes(bytes))

  def webStoreReturn(
    user: UserDB.User, result: ReportEngine.Report, renderMode: RenderDocX.RenderMode
  ): Task[GravityResponse] =
    val webStore = Elixir.get[SecureWebStore]
    // The random UUID segment lets two renders with the same filename be stored side by side.
    val uuid = UUID.randomUUID.toString
    val id = s"$uuid/${result.metadata.filename}"

    webStore
      .add(user, id, result.bytes, AfterMs(ExpiresAfterMs))
      .map { _ =>
        val target = buildWebStoreTarget(id)
        log.info(s"Redirecting to $target")
        buildLocationResponse(target, renderMode)
      }

  def buildWebStoreTarget(id: String) =
    // Each path segment is encoded separately so the slashes stay separators, e.g. "abc/My
    // Report.docx" becomes "abc/My%20Report.docx".
    val encoded = id
      .split("/")
      .map(Encode.forUriComponent)
      .mkString("/")

    s"$secureWebStorePrefix/$encoded"

  def buildLocationResponse(
    target: String, renderMode: RenderDocX.RenderMode
  ): GravityResponse =
    // API callers get the URL as a plain text body; other callers are redirected to it.
    if renderMode.api then
      log info s"Replying with $target"
      GravityResponse.text(target)
    else
      log info s"Redirecting to $target"
      TempRedirectResponse(target)

  def getMimeType(params: Map[String, String]): String =
    // The requested mimeType is honoured only when Aspose is enabled; otherwise it is always DOCX.
    if AsposeWords.asposeEnabled then params.getOrElse("mimeType", MimeTypes.DOCX.value)
    else MimeTypes.DOCX.value

  def getExtension(mimeType: String): String =
    if MimeTypes.DOCX.value == mimeType then "docx"
    else if MimeTypes.PDF.value == mimeType then "pdf"
    else if MimeTypes.XPS.value == mimeType then "xps"
    else "dat"

  def getContentDispositionType(
    params: Map[String, String], filename: String
  ): Header =
    params.get("contentDisposition") match
      case Some("inline")     => ContentDisposition inline filename
      case Some("attachment") => ContentDisposition attachment filename
      // An absent or unrecognised contentDisposition value falls back to inline.
      case _                  => ContentDisposition inline filename

  def jobHeaders(jobLog: IJobLog): List[Header] =
    // Per-entry headers come first, and the elapsed time and status code headers are always
    // appended after them.
    jobLog.entries.flatMap(buildEntryHeader) ++
      List(
        Header("X-elxjob.ElapsedTime", s"${jobLog.elapsedTime}"),
        Header("X-elxjob.StatusCode", s"${jobLog.statusCode.value}")
      )

  /**
   * Entry types not matched below produce no header, and the first field of JobAuthentication is
   * dropped.
   */
  def buildEntryHeader(entry: JobEntry): Option[Header] = entry match
    case JobMimeType(value)       => Some(Header("X-elxjob.MimeType", value.value))
    case JobPageCount(value)      => Some(Header("X-elxjob.PageCount", s"$value"))
    case JobRecordCount(value)    => Some(Header("X-elxjob.RecordCount", s"$value"))
    case JobByteCount(value)      => Some(Header("X-elxjob.ByteCount", s"$value"))
    case JobResult(value)         => Some(Header("X-elxjob.Result", value))
    case JobResultUnzipped(value) => Some(Header("X-elxjob.ResultUnzipped", value))
    // The exception name and message are joined with a single space.
    case JobException(value)      => Some(Header("X-elxjob.Exception", s"${value.name} ${value.message}"))
    case JobAuthentication(_, value) => Some(Header("X-elxjob.Authentication", value))
    case _                        => None
