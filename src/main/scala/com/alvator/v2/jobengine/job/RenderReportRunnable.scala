/*
 * Renders a report task. The report name is resolved through the job context and looked up in the
 * chore repository, and a file with a docx extension goes to the DocX engine while any other goes
 * to the RML engine. Both paths share render, which runs as the current user and builds a request
 * from the report and target parameters. It then waits for the engine and writes the bytes to the
 * target path, or replays the failure's job log entries.
 */
package com.alvator.v2.jobengine.job

import scala.concurrent.Await
import scala.concurrent.duration._

import com.alvator.arch.{LoggingHelper, MimeType, Path}
import com.alvator.arch.Elixir.get
import com.alvator.arch.job.{JobLogging, JobLogStorage}
import monix.execution.Scheduler
import com.alvator.chore.JobContext
import com.alvator.chore.model.{RenderReport, Task}
import ambience.api.ReportEngine.{Request, Result, TemplatePath}
import ambience.etl.chore.{ChoreFileObject, ChoreRepository}
import ambience.module.CurrentUser
import ambience.module.UserDB.User
import ambience.api.{DocXEngine, RMLEngine, Repository}
import io.circe.Json

class RenderReportRunnable extends TaskRunnable with LoggingHelper {
  implicit val scheduler: Scheduler = Scheduler.global
  /**
   * Caps each blocking wait in render, both the engine call and the repository write, at eight
   * hours.
   */
  val RenderTimeout = FiniteDuration(8, HOURS)
  val TYPE = "RenderReport"

  private var m_RenderReport: RenderReport = _

  def setTask(t: Task): Unit = m_RenderReport = t.asInstanceOf[RenderReport]

  def getTask(): Task = m_RenderReport

  def runDocx(fo: ChoreFileObject, cxt: JobContext): Unit = {
    render(fo, cxt, (user, request) => get[DocXEngine].renderReport(user, request))

    cxt.debug(TYPE, "end")
  }

  def run(cxt: JobContext): Unit = {

    cxt.debug(TYPE, "begin")

    val report = m_RenderReport.getReport
    val reportName = cxt substitute report.getName

    ChoreRepository.getFile(reportName) match {
      case None =>
        val errMsg = s"Report not available: $reportName"
        cxt.error(TYPE, errMsg)
        // A missing report is non-recoverable, unlike failures inside render, which are wrapped as
        // recoverable.
        throw new NonRecoverableException(errMsg)

      case Some(fo) =>
        // Only the extension suffix picks the engine: "docx" goes to DocX, while "pdf" or anything
        // else goes to RML.
        if (fo.getExtension endsWith "docx")
          runDocx(fo, cxt)
        else
          runRml(fo, cxt, reportName)
    }
  }

  def runRml(fo: ChoreFileObject, cxt: JobContext, reportName: String): Unit = {
    render(fo, cxt, (user, request) => get[RMLEngine].renderReport(user, request))

    cxt.debug(TYPE, "end")
  }

  /** Renders the report by the engine as the job's user and writes it to the repository path the target names. */
  def render(fo: ChoreFileObject, cxt: JobContext, engine: (User, Request) => monix.eval.Task[Result]): Unit = {
    val target = m_RenderReport.getTarget
    // Substituted afresh each run and not stored back in the task, which a loop runs again.
    val targetName = cxt substitute target.getName
    try {
      CurrentUser.get match {
        case Some(user) =>
          val report = m_RenderReport.getReport

          val reportParams = Json.obj(
            RunJob.getParams(cxt, report).toList
              .map({ case (k, v) => k -> Json.fromString(v) }): _*
          )

          val targetParams = RunJob.getParams(cxt, target)

          // The target's mime-type parameter picks the output format and defaults to PDF when
          // absent.
          val mimeType = MimeType(targetParams.getOrElse("mime-type", "application/pdf"))

          val request = Request(TemplatePath(fo.getPath), mimeType, reportParams, Json.obj())

          // On Left nothing is written; the error's stored job log is loaded and each entry is
          // added to job logging.
          Await.result(engine(user, request).runToFuture, RenderTimeout) match {
            case Right(result) =>
              Await.result(get[Repository].writeFileT(user, Path(targetName), result.bytes.bytes).runToFuture, RenderTimeout)
            case Left(error) =>
              val jobLog = JobLogStorage.load(error.jobLog)
              jobLog.entries foreach { entry =>
                JobLogging.add(entry)
              }
          }

        // Without a current user nothing is rendered and no exception is thrown; only an error is
        // logged.
        case None => cxt.error(TYPE, "No current user defined")
      }
    } catch {
      // Await timeouts and any engine or repository exceptions all surface as
      // RecoverableException.
      case e: Exception => throw new RecoverableException(e)
    }
  }
}
