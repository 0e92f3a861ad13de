/*
 * Runs report rendering through the system queue: renderAsync enqueues a request and returns its
 * queue id, which callers pass to getResult to poll or to cancel. Any state other than a ready
 * result becomes an HTTP error with a coded reason.
 */
package ambience.rmlengine

import ambience.api.ReportEngine.{Report, Request, buildRequestDocument}
import ambience.module.UserDB.User
import ambience.queue.JobQueueStorage.bsonToReport
import ambience.queue.SystemQueueManager.{NoResultAvailable, NoStatusAvailable, RequestCancelled, RequestDeleted, RequestFailed, RequestNotFound, RequestNotStarted, RequestTimedOut, ResultAvailable, ResultNotYetAvailable, ResultTimedOut}
import ambience.queue.{QId, SystemQueueManager}
import com.alvator.arch.Elixir
import com.alvator.gravity.Gravity.{Header, Headers, Status}
import com.alvator.gravity.GravityResponse
import monix.eval.Task

object AsyncReports {

  final case class AsyncId(id: String)

  /**
   * Lazy, so the registry lookup happens on first use, not at object initialisation.
   */
  lazy val queueManager = Elixir.get[SystemQueueManager]

  def renderAsync(user: User, request: Request): Task[QId] = {
    queueManager.writeRequest(buildRequestDocument(user, request))
  }

  def cancel(user: User, id: QId): Task[Unit] = {
    // getResult finds only the user's own requests, so no one cancels another user's report.
    queueManager.getResult(user, id.value).flatMap {
      // An unknown id completes without error, so cancel does not fail on requests it cannot see.
      case RequestNotFound => Task.unit
      case _               => queueManager.cancel(user, id.value)
    }
  }

  def getResult(user: User, id: QId): Task[Either[GravityResponse, Report]] = {
    queueManager.getResult(user, id.value).flatMap {
      // A stored result that fails to decode yields 400 with code R99 and the decoder's message.
      case ResultAvailable(bson) => bsonToReport(bson).flatMap {
        case Right(report) => Task.now(Right(report))
        case Left(err) => getError(Status.BadRequest, s"R99 Unexpected error: ${err.value}")
      }
      case RequestNotFound      => getError(Status.NotFound,   "R01 Not found")
      // 409 is used while the request is still pending; 410 below covers cancelled, deleted,
      // failed or timed-out requests.
      case RequestNotStarted    => getError(Conflict,          "R02 Not started")
      case ResultNotYetAvailable=> getError(Conflict,          "R03 Not yet available")
      case RequestCancelled     => getError(Gone,              "R04 Cancelled")
      case RequestDeleted       => getError(Gone,              "R05 Deleted")
      case RequestFailed        => getError(Gone,              "R06 Failed")
      case RequestTimedOut      => getError(Gone,              "R07 Request timed out")
      case ResultTimedOut       => getError(Gone,              "R08 Result timed out")
      case NoStatusAvailable    => getError(Status.BadRequest, "R09 No status available")
      case NoResultAvailable    => getError(Status.BadRequest, "R10 No result available")
    }
  }

  def getError(status: Status, msg: String): Task[Either[GravityResponse, Report]] = {
    // Always a Left; the reason text travels only in the X-ElxReason header.
    Task.now(Left(GravityResponse(status, Headers(Header("X-ElxReason", msg)))))
  }

  val Conflict = Status(409)
  val Gone = Status(410)
}
