package ambience.scheduler
package report

import ambience.api.{DocXEngine, RMLEngine}
import ambience.api.ReportEngine.{Request, TemplatePath}
import ambience.module.UserDB.User
import ambience.scheduler.Model.Trigger
import com.alvator.arch.{Elixir, LoggingHelper2, MimeType}
import io.circe.Json
import monix.eval.Task

/**
 * A report trigger queues its report on the system job queue through the report engine of the
 * template's type (.docx through DocXEngine, others through RMLEngine); the queued job carries the
 * trigger in its render details, so the report logs of a trigger find its jobs.
 */
object ReportUtils extends LoggingHelper2 {

  val DefaultMimeType = "application/pdf"

  def runReportJob(user: User, t: Trigger, req: RunReportRequest): Task[TriggerResult] = {
    val mimeType = if (req.mimeType.isEmpty) DefaultMimeType else req.mimeType
    val details = Json.obj(
      "triggerId"   -> Json.fromString(t._id.getOrElse("")),
      "triggerName" -> Json.fromString(t.name),
      "mode"        -> Json.fromString(req.mode))
    val request = Request(TemplatePath(req.report), MimeType(mimeType), req.init, details)
    val result =
      if (req.report.endsWith(".docx")) Task(Elixir.get[DocXEngine]).flatMap(_.queueReport(user, request))
      else Task(Elixir.get[RMLEngine]).flatMap(_.queueReport(user, request))
    for {
      _ <- Task(log.info(s"Trigger ${t.name} queues report ${req.report} ($mimeType)"))
      r <- result
      _ <- Task(r.left.foreach(err => log.warn(s"Trigger ${t.name} report ${req.report} failed: ${err.value}")))
    } yield ReportTriggerResult(r)
  }
}
