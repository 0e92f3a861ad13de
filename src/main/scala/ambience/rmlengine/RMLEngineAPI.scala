/*
 * Renders RML report templates for a user and turns each outcome into either a report or an error.
 * renderReport runs doRenderReport as a lifecycle job on the io scheduler. doRenderReport loads
 * the raw template as the user, then renders it under a timeout into an in-memory buffer while a
 * nested job logger collects messages. Render failures are recorded in that logger instead of
 * being propagated. handleResult then saves the job log, records activity, and picks Right or Left
 * from the log's status code.
 */
package ambience
package rmlengine

import scala.util.Try
import java.util.concurrent.TimeoutException
import java.io.ByteArrayOutputStream
import com.alvator.arch
import arch.{
  Elixir, Path, LoggingHelper2, FullDataBytes, MimeInfo
}
import arch.job.{
  JobLogging, NestedJobLogging, JobException, JobTimeout, JobLogStorage
}
import arch.util.ThrowableInfo
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.api.SchedulerAPI.TriggerStatus
import com.alvator.coredata.JsonToString
import com.alvator.report2.ReportEngine.{getRawReport, renderRMLWithExternalJobLog}

import api.Lifecycle
import api.RMLEngine
import api.ReportEngine.{Result, Request, TemplatePath, Report, ReportMetadata, Error}
import module.UserDB.User
import ambience.arch.Arch.opts
import rml.AuthWrapper.withUser
import queue.JobQueueStorage.bsonToReport
import local.RMLEngineRepository.getRMLPaths

class RMLEngineAPI extends RMLEngine with LoggingHelper2 {
  import RMLEngineModule._
  import TimeoutLogic.runWithTimeout

  /**
   * Loaded lazily on first use, which is the first non-completed render, and looked up with keys
   * of the form "TriggerStatus." plus the status value.
   */
  lazy val i18n = java.util.ResourceBundle.getBundle("i18n/rml-engine")

  def getAvailableReports(user: User): Observable[TemplatePath] = getRMLPaths(user)

  def buildResult(doc: Document): Task[Result] = bsonToReport(doc)

  def renderReport(user: User, request: Request): Task[Result] =
    Elixir.get[Lifecycle].runJob(doRenderReport(user, request)).executeOn(io)

  /**
   * Gives an empty map when params is not a JSON object; entries for which JsonToString yields
   * nothing are left out of the map.
   */
  def getParamsMap(request: Request): Map[String, String] =
    request.params.asObject.map { obj =>
      obj.toList.flatMap { kv => JsonToString(kv._2).map { kv._1 -> _ } }.toMap
    } getOrElse Map.empty

  def getRenderDetailsMap(request: Request): Map[String, String] =
    request.renderDetails.asObject.map { obj =>
      obj.toList.flatMap { kv => JsonToString(kv._2).map { kv._1 -> _ } }.toMap
    } getOrElse Map.empty

  def doRenderReport(user: User, request: Request): Task[Result] = {
    val paramsMap = getParamsMap(request)
    val rdMap = getRenderDetailsMap(request)

    log.debug(s"doRenderReport(${user.name},${user.roles}) " + request.path)
    // Loading runs inside a Task, so a failure here fails the returned Task; the onErrorHandle
    // below covers only the timed render.
    Task { withUser(user) { getRawReport(request.path.value) } }.flatMap { rawReport =>
      val logger = new NestedJobLogging[Unit](JobLogging.getInstance, "elx.RMLEngineAPI")
      val baos = new ByteArrayOutputStream()
      // baos is shared with the render and is read only after it finishes. onErrorHandle logs any
      // failure into logger and yields Unit, so the map step still reaches handleResult.
      runWithTimeout(request.path, rawReport, paramsMap) {
        Task {
          JobLogging.run(logger) {
            withUser(user) {
              renderRMLWithExternalJobLog(
                rawReport, request.mimeType, baos, paramsMap, rdMap)
            }
          }
        }
      } .onErrorHandle(onError(request, logger) _)
        .map { _ => handleResult(user, request, baos.toByteArray, logger) }
    }
  }

  def handleResult(user: User, request: Request, bytes: Array[Byte], logger: NestedJobLogging[Unit]): Result = {
    val jobLog = logger.getJobLog()
    val jobLogDoc = JobLogStorage.save(jobLog)
    val status = jobLog.statusCode
    logActivity(user, request, jobLogDoc)
    // Only Completed produces a Report, whose size is the number of bytes rendered into the
    // buffer.
    if (status == TriggerStatus.Completed) Right {
      Report(
        ReportMetadata(
          getResultFilename(request),
          bytes.length,
          request.mimeType,
          jobLogDoc),
        FullDataBytes(bytes))
    }
    else Left {
      val defaultMsg = status.value + " " + status.name
      // If the bundle has no entry for this status, the message falls back to the status value
      // followed by its name.
      val msg = Try(i18n.getString("TriggerStatus." + status.value)).toOption getOrElse(defaultMsg)
      Error(msg, jobLogDoc)
    }
  }

  // Uses the "elx-filename" parameter when present, otherwise the template path
  def getResultFilename(request: Request): String = {
    // The template path is used when elx-filename is absent, not a string, or when opts returns
    // nothing for it.
    val filename: String = request.params.hcursor.
      downField("elx-filename").as[String].toOption.
      flatMap(opts(_)).getOrElse(request.path.value)
    log.info("getResultFilename = " + filename + " from " + request.params.noSpaces)
    // The extension is replaced with the one MimeInfo gives for the requested MIME type.
    Path(filename).withExtension(MimeInfo.extension(request.mimeType)).name
  }

  def logActivity(user: User, request: Request, jobLogDoc: Document): Unit =
    // Runs fire-and-forget on shortIO, so its outcome does not change the returned Result.
    ActivityLogger.log(user, "render-rml", Path(request.path.value), jobLogDoc).runAsyncAndForget(shortIO)

  /**
   * Timeouts add a JobTimeout entry, and every other throwable adds a JobException carrying its
   * details.
   */
  def onError(request: Request, logger: NestedJobLogging[Unit])(ex: Throwable): Unit = ex match {
    case ex: TimeoutException =>
      log.error("Timeout Error rendering report " + request.path + ": " + ex)
      logger.error("elx.RMLEngineAPI", "Timeout error rendering report. Monitor " + ex.getMessage)
      logger.add(JobTimeout())
    case _ =>
      log.error("Error rendering report " + request.path + ": " + ex, ex)
      logger.error("elx.RMLEngineAPI", ex.toString)
      logger.add(JobException(ThrowableInfo(ex)))
  }
}
