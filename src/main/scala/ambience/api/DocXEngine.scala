/*
 * Declares how reports are listed, rendered and queued for a user, with results delivered as
 * Tasks.
 */
package ambience
package api

import io.circe.Json
import monix.{eval, reactive}
import org.mongodb.scala._

import com.alvator.arch.{MimeType, Elixir}

import module.UserDB
import queue.SystemQueueManager

import ReportEngine._

trait DocXEngine {

  import eval.Task
  import reactive.Observable

  def buildResult(doc: Document): Task[Result]

  def getAvailableReports(user: UserDB.User): Observable[TemplatePath]

  /**
   * Builds a request document, runs it through the queue manager taken from Elixir, then converts
   * the reply with buildResult. Any failure along the way becomes a Left Error carrying an empty
   * Document rather than a failed Task.
   */
  def queueReport(user: UserDB.User, request: Request): Task[Result] =
    Elixir.get[SystemQueueManager].run(buildRequestDocument(user, request)).flatMap(buildResult).
        onErrorHandle { ex => Left(Error(s"Unexpected error: $ex", Document())) }

  def renderReport(user: UserDB.User, docx: Template, mimeType: MimeType, params: Json): Task[Result]

  def renderReport(user: UserDB.User, request: Request): Task[Result]
}
