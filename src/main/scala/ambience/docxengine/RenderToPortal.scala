package ambience
package docxengine

import ambience.api.DocXEngine
import ambience.api.ReportEngine.{Request, TemplatePath}
import ambience.arch._
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.{Elixir, LoggingHelper2, MimeType, MimeTypes}
import io.circe.Json
import monix.eval.Task

/** Queues a DOCX render whose result goes to the report portal, as the rml-engine's RenderToPortal does for RML. */
object RenderToPortal extends LoggingHelper2 {

  /** Succeeds once the request parses; a later queueing failure is only logged. */
  def apply(user: User, json: Json): TELMU =
    json.hcursor.downField("docx").as[String].toOption match {
      case Some(path) =>
        val mimeType = json.hcursor.downField("mimeType").as[String].toOption.map(MimeType(_)).getOrElse(MimeTypes.DOCX)
        val renderDetails = json.hcursor.downField("renderDetails").as[Json].toOption.getOrElse(Json.obj())
        val params = json.mapObject(_.filterKeys(k => !Set("docx", "mimeType", "renderDetails").contains(k)))
        Elixir.get[DocXEngine].queueReport(user, Request(TemplatePath(path), mimeType, params, renderDetails))
          .map(_.left.foreach(err => log.error(s"Queued DOCX render of $path failed: ${err.value}")))
          .runAsyncAndForget(DocXEngineModule.shortIO)
        TRUnit
      case None => Task.now(Left(Error("Missing docx parameter")))
    }
}
