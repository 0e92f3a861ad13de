package ambience.module

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.{ElxPeerIP, Handler}
import com.alvator.gravity.GravityRequest
import monix.eval.Task

/** The access log: one line a request (client, method, path, status), and one when a request's user is known. */
object AccessLogging extends LoggingHelper2 {

  def logAccess(inner: Handler): Handler = request =>
    inner(request).map { response =>
      log.info(s"${client(request)} ${request.method.name} ${request.path} ${response.status}")
      response
    }

  def logUser(request: GravityRequest, userName: String): Task[Unit] =
    Task(log.info(s"${client(request)} user $userName ${request.method.name} ${request.path}"))

  /** The client's address, as a proxy in front reported it, else the peer's. */
  private def client(request: GravityRequest): String = request.headers.get(ElxPeerIP).getOrElse(request.host)
}
