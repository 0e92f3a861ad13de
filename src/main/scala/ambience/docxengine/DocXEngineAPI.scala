/*
 * Renders DOCX templates into downloadable reports for a user. Both public renderReport variants
 * wrap doRenderReport in a Lifecycle job and run it on DocXEngineModule.io. doRenderReport joins
 * the template bytes, builds a Processor and renders into a ByteArrayOutputStream under a timeout.
 * buildReply then reads that same stream and turns the job log's status into Right(Report) or
 * Left(Error). Failures are reported as small BSON job-log documents instead of failed Tasks.
 */
package ambience
package docxengine

import module.CurrentUser
import module.UserDB.User
import api.{DocXEngine, Lifecycle, ReportEngine, Repository}
import ReportEngine._
import arch.Arch

import queue.JobQueueStorage

import com.alvator.api.SchedulerAPI.TriggerStatus.{Completed, StartedButNotFinished}
import com.alvator.arch.{Elixir, FullDataBytes, LoggingHelper2, MimeInfo, MimeType, Path}
import com.alvator.arch.job.{JobByteCount, JobDescription, JobException, JobLog, JobLogStorage, JobLogging, JobTimeout, NestedJobLogging}
import com.alvator.arch.util.ThrowableInfo
import com.alvator.coredata.JsonToString
import com.alvator.opc.docprocessor.{DocRenderContext, Processor}

import monix.eval.Task
import monix.reactive.Observable

import io.circe.Json

import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonArray

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeoutException

import scala.jdk.CollectionConverters.*

class DocXEngineAPI extends DocXEngine with LoggingHelper2:

  /**
   * Resolved from Elixir on first use; the request-based renderReport looks up its own Repository
   * instead of using this field.
   */
  lazy val repository: Repository = Elixir.get[Repository]
  
  def getAvailableReports(user: User): Observable[TemplatePath] =
    // Each stored path with the "docx" extension is returned as a TemplatePath built from its
    // string form.
    repository.getByExtensionO(user, "docx").map(path => TemplatePath(path.toString))

  def renderReport(user: User, docx: Template, mimeType: MimeType, params: Json ): Task[Result] =
    // The fixed path "report" becomes the default result filename, e.g. "report" with the
    // extension for mimeType when params has no "elx-filename"; the trailing Json.obj() is an
    // empty object.
    val request = Request(TemplatePath("report"), mimeType, params, Json.obj())
    val task = Elixir.get[Lifecycle].runJob {
      doRenderReport(user, docx, request)
    }
    task.executeOn(DocXEngineModule.io)

  def renderReport(user: User, request: Request): Task[Result] =
    val lifecycle = Elixir.get[Lifecycle]
    val repository = Elixir.get[Repository]
    val task = lifecycle.runJob {
      for
        // The template is loaded from request.path; a read failure happens outside
        // doRenderReport's recovery, so it fails the job's Task.
        docxBytes <- repository.readFileT(user, Path(request.path.value))
        result <- doRenderReport(
          user, Template(FullDataBytes(docxBytes)), request
        )
      yield result
    }
    task.executeOn(DocXEngineModule.io)

  /** Builds a Result from a stored job document
   *
   * @param doc the job document
   * @return the Result as a task
   */
  def buildResult(doc: org.mongodb.scala.bson.collection.immutable.Document): Task[Result] =
    JobQueueStorage.bsonToReport(doc)
  
  def doRenderReport(user: User, docx: Template, request: Request): Task[Either[Error, Report]] =
    log.info(s"Rendering docx report ${request.path} for ${user.name}")

    CurrentUser.withUser(user) { () =>
      val baos = new ByteArrayOutputStream()
      // Only top-level fields of a JSON object are used, and fields that JsonToString cannot turn
      // into a string are dropped; for example {"a":"x","b":{}} may yield only a -> x, and
      // non-object params yield an empty map.
      val paramsMap: Map[String, String] = request.params.asObject.map(_.toList.flatMap {
        case (k, j) => JsonToString(j).map(s => k -> s)
      }.toMap).getOrElse(Map.empty)

      // The steps run in order and share baos, so buildReply reads the output only after
      // renderDocX has written it.
      val tReply = for {
        chunks <- docx.bytes.observable.toListL
        all <- Task(combine(chunks))
        processor <- buildProcessor(user, all)
        jobLog <- renderDocX(user, processor, baos, request.mimeType, paramsMap, request.path.value)
        reply <- Task(buildReply(user, request, baos, jobLog))
      } yield reply

      // Only Exceptions are turned into Left; other Throwables still fail the Task. Render errors
      // never reach here because renderDocX records them in its job log.
      tReply.onErrorRecover {
        case ex: Exception =>
          log.error(s"Error rendering docx report ${request.path}: $ex", ex)
          Left(Error("Error rendering docx report", failedWithException(ex)))
      }
    }
    
  /** Inspects the exception and builds a JobLog containing the Exception
   *
   * @param ex the Exception
   * @return a JobLog containing the Exception
   */
  def failedWithException(ex: Exception): Document =
    Document("entries" -> BsonArray(failedEntry(ex)))
      
  /** Inspects the string and builds a JobLog containing the error message
   *
   * @param msg the error message
   * @return a JobLog containing the error message
   */    
  def failedWithMessage(msg: String): Document =
    Document("entries" -> BsonArray(failedEntry(msg)))
      
  /** Puts the Exception into a JobEntry calling it a JobException
   *
   * @param ex the Exception
   * @return a JobEntry containing the Exception
   */    
  def failedEntry(ex: Exception): Document =
    // The "extra" code marks which builder made the entry: E1 for exceptions, E2 for messages.
    Document("entry" -> "JobException", 
      "timestamp" -> System.currentTimeMillis,
      "extra" -> "DocXEngineAPI.E1", "exception" -> s"$ex")
      
  /** Puts the error into a JobEntry calling it a JobError
   *
   * @param msg the error message
   * @return a JobEntry containing the error message
   */        
  def failedEntry(msg: String): Document =
    Document("entry" -> "JobError", 
      "timestamp" -> System.currentTimeMillis,
      "extra" -> "DocXEngineAPI.E2", "message" -> msg)
  
  def combine(chunks: List[Array[Byte]]): Array[Byte] =
    // Chunks are joined in list order; an empty list gives an empty array.
    chunks.toArray.flatten

  def buildReply(
    user: User,
    request: Request,
    baos: ByteArrayOutputStream,
    jobLog: JobLog
  ): Result =
    val path = Path(request.path.value)
    jobLog.statusCode match
      case Completed =>
        val bytes = baos.toByteArray
        // The saved log document goes into the report metadata; no activity entry is written on
        // success.
        val jobLogDoc = JobLogStorage.save(jobLog)
        val filename = getResultFilename(request)
        val metadata = ReportMetadata(filename, bytes.length, request.mimeType, jobLogDoc)
        Right(Report(metadata, FullDataBytes(bytes)))

      case StartedButNotFinished =>
        val jobLogDoc = JobLogStorage.save(jobLog)
        // The activity log is written in the background on shortIO; the reply does not wait for
        // it, and its errors are not reported here.
        ActivityLogger.log(user, "render-docx", path, jobLogDoc).runAsyncAndForget(DocXEngineModule.shortIO)
        Left(Error("JobTimeout", jobLogDoc))

      case _ =>
        val jobLogDoc = JobLogStorage.save(jobLog)
        ActivityLogger.log(user, "render-docx", path, jobLogDoc).runAsyncAndForget(DocXEngineModule.shortIO)
        // The error text is the status code's value and name; the attached document holds only the
        // entry count, not the saved log.
        Left(Error(s"${jobLog.statusCode.value} ${jobLog.statusCode.name}", failedWithMessage(s"jobLog has ${jobLog.entries.size} items")))

  def getResultFilename(request: Request): String =
    // If "elx-filename" is missing, is not a string, or Arch.opts gives None, the request path is
    // used instead.
    val filename = request.params.hcursor.downField("elx-filename").as[String].toOption
      .flatMap(s => Arch.opts(s)).getOrElse(request.path.value)
    // The result is the name of that path with its extension set from the MIME type.
    Path(filename).withExtension(MimeInfo.extension(request.mimeType)).name

  def buildProcessor(user: User, bytes: Array[Byte]): Task[Processor] =
    Task {
      CurrentUser.withUser(user) { () =>
        // The Processor is built inside the user context, with a resource loader made for the same
        // user.
        val loader = DocXResourceLoader(user)
        Processor(bytes, loader)
      }
    }

  def renderDocX(
    user: User,
    p: Processor,
    outputStream: ByteArrayOutputStream,
    mimeType: MimeType,
    props: Map[String, String],
    path: String
  ): Task[JobLog] =
    // A single logger is shared by the render body and the timeout handler, so a timeout entry
    // lands in the same log that gets returned.
    val logger = NestedJobLogging(JobLogging.getInstance, "elx.DocXEngineAPI")
    val mainTask = Task {
      CurrentUser.withUser(user) { () =>
        JobLogging.run(logger) {
          // Render failures are caught here and recorded in the job log instead of failing the
          // Task, and cxt.dispose() still runs.
          var cxt: DocRenderContext = null
          try
            logger.add(JobDescription(s"report=$path"))
            cxt = new DocRenderContext
            // mimeType is added last and replaces any param that is also named "mimeType".
            p.render(cxt, (props + ("mimeType" -> mimeType.value)).asJava, outputStream)
            // The byte count is recorded only when render returns normally.
            logger.add(JobByteCount(outputStream.size))

          catch
            case ex: Throwable =>
              log.error(s"Error from docx render logic $path: $ex", ex)
              logger.add(JobException(ThrowableInfo(ex)))
          finally
            if cxt != null then cxt.dispose()
        }
        log.info(s"Finishing with ${logger.getJobLog().entries.length} entries")
        logger.getJobLog()
      }
    }

    // Every failure, timeout included, becomes an entry in the returned JobLog, so buildReply
    // decides the outcome from its status code.
    TimeoutLogic.runWithTimeout(p, props, path)(mainTask).onErrorHandle {
      case ex: TimeoutException =>
        log.error(s"Error rendering docx report $path: $ex")
        logger.error("elx.DocXEngineAPI", s"Timeout error rendering report. Monitor ${ex.getMessage}")
        logger.add(JobTimeout())
        logger.getJobLog()

      case ex: Throwable =>
        log.error(s"Error rendering docx report $path: $ex", ex)
        logger.add(JobException(ThrowableInfo(ex)))
        logger.getJobLog()
    }
