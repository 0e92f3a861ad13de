/*
 * Declares per-user report listing and rendering, plus a queued path that sends a request document
 * through the system queue.
 */
package ambience.api

import ambience.api.ReportEngine._
import ambience.module.UserDB.User
import ambience.queue.SystemQueueManager
import com.alvator.arch.Elixir._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

trait RMLEngine {

  def getAvailableReports(user: User): Observable[TemplatePath]
  def renderReport(user: User, request: Request): Task[Result]

  /**
   * Errors raised inside the queue run or buildResult become a Left holding the exception text and
   * an empty Document, so the returned Task itself does not fail from them.
   */
  def queueReport(user: User, request: Request): Task[Result] = {
    val doc = buildRequestDocument(user, request)
    get[SystemQueueManager]
      .run(doc)
      .flatMap(buildResult)
      .onErrorHandle(ex => Left(Error(s"Unexpected error: $ex", Document())))
  }

  def buildResult(doc: Document): Task[Result]
}
