/*
 * Turns a JSON body into a report Request and queues it with the RMLEngine obtained from Elixir.
 * buildRequest needs rml and mimeType as strings, failing on the first one absent or non-string,
 * and takes renderDetails optionally. getParams forwards every other top-level field as report
 * parameters. apply answers as soon as parsing succeeds while the queueing runs detached.
 */
package ambience
package rmlengine

import ambience.api.RMLEngine
import ambience.api.ReportEngine.{Request, TemplatePath}
import ambience.arch._
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.{Elixir, LoggingHelper2, MimeType}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

object RenderToPortal extends LoggingHelper2 {

  lazy val engine: RMLEngine = Elixir.get[RMLEngine]

  /**
   * Succeeds once the request parses; a later queueing failure is only logged.
   */
  def apply(user: User, json: Json): TELMU = {
    buildRequest(json) match {
      case Right(request) =>
        // The report is queued in the background; its outcome is not awaited, and a failure is logged
        queueReport(user, request).map(_.left.foreach(err => log(err))).runAsyncAndForget(Scheduler.global)
        TRUnit
      case Left(msg) => Task.now(Left(msg))
    }
  }

  def buildRequest(json: Json): ELM[Request] = {
    for {
      path <- json.hcursor.downField("rml").as[String].toOption.toRight(Error("Missing rml parameter"))
      mimeType <- json.hcursor.downField("mimeType").as[String].toOption.toRight(Error("Missing mimeType parameter"))
      // A missing or undecodable renderDetails falls back to an empty object instead of failing
      // the request.
      renderDetails <- Right(json.hcursor.downField("renderDetails").as[Json].toOption.getOrElse(Json.obj()))
    } yield Request(TemplatePath(path), MimeType(mimeType), getParams(json), renderDetails)
  }

  def queueReport(user: User, request: Request): TELMU = {
    Elixir.get[RMLEngine].queueReport(user, request).map {
      case Right(_) => RUnit
      // The engine's error is rewrapped as an Error carrying its value, so apply can log it.
      case Left(err) => Left(Error(err.value))
    }
  }

  def getParams(json: Json): Json = {
    val discard = Set("rml", "mimeType", "renderDetails")
    // A non-object json passes through unchanged; for example {rml, mimeType, a:1} yields {a:1}.
    json.mapObject(_.filterKeys(key => !discard.contains(key)))
  }

}
