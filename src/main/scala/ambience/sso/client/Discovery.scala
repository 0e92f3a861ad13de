/*
 * Fetches an OpenID Connect discovery document from a base URL's well-known path, decodes it, and
 * uses it to fill blank endpoints of a ServiceDefinition. load builds the URL and sends the GET,
 * passing 200 replies to buildDiscovery and any other status to handleError; both yield None on
 * failure instead of raising. augment runs load synchronously on the global scheduler and blocks
 * for at most one minute.
 */
package ambience.sso.client

import com.alvator.arch.{ DefaultLogging, HttpClientRequest, HttpClientResponse, LoggingHelper2 }
import io.circe.parser.decode
import monix.eval.Task
import monix.execution.Scheduler
import scala.concurrent.Await
import scala.concurrent.duration._
import ClientHandler.ExtraRequestHeaders
import ClientModel._

object Discovery extends LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global

  final case class Document(
    issuer: String,
    authorization_endpoint: String,
    token_endpoint: String,
    userinfo_endpoint: String,
    end_session_endpoint: Option[String])

  def main(args: Array[String]): Unit = {
    DefaultLogging.init()
    val task = load("https://accounts.google.com") map { reply => println(reply) }
    Await.result(task.runToFuture, Duration.Inf)
    println("Completed.")
  }

  /**
   * Only endpoints whose value is the empty string are replaced, so a configured value always
   * wins. A blank discovery string or a None document returns sd unchanged, and a document without
   * end_session_endpoint leaves the logout endpoint as "".
   */
  def augment(discovery: String, sd: ServiceDefinition): ServiceDefinition = {
    if (discovery.trim.nonEmpty) {
      val task = load(discovery) map {
        case Some(doc) =>
          sd.copy(
            authorizationEndpoint =
              if (sd.authorizationEndpoint.value == "") AuthorizationEndpoint(doc.authorization_endpoint) else sd.authorizationEndpoint,
            tokenEndpoint = if (sd.tokenEndpoint.value == "") TokenEndpoint(doc.token_endpoint) else sd.tokenEndpoint,
            userInfoEndpoint = if (sd.userInfoEndpoint.value == "") UserInfoEndpoint(doc.userinfo_endpoint) else sd.userInfoEndpoint,
            logoutEndpoint = if (sd.logoutEndpoint.value == "") LogoutEndpoint(doc.end_session_endpoint.getOrElse("")) else sd.logoutEndpoint)

        case None =>
          sd
      }
      // Blocks the calling thread; if a minute passes, Await.result throws a TimeoutException
      // instead of returning sd.
      Await.result(task.runToFuture, 1.minute)
    } else {
      sd
    }
  }

  def load(baseUrl: String): Task[Option[Document]] = {
    val uri = s"${baseUrl.stripSuffix("/")}/.well-known/openid-configuration"
    for {
      _ <- Task { log.info(s"Loading discovery document from $uri") }
      reply <- HttpClientRequest.getT(uri, headers = ExtraRequestHeaders)
      ret <- if (reply.statusCode == 200) buildDiscovery(reply.bodyUtf8)
      else handleError(reply)
    } yield ret
  }

  def buildDiscovery(response: String): Task[Option[Document]] = {
    import io.circe.generic.auto._
    Task {
      // A decoding failure is logged and becomes None, so augment keeps sd as it was.
      decode[Discovery.Document](response) match {
        case Right(doc) => Some(doc)
        case Left(err) =>
          log.error("Decoding error: " + err)
          None
      }
    }
  }

  /**
   * Logs the status, headers and body, then always yields None.
   */
  def handleError(response: HttpClientResponse): Task[Option[Document]] = Task {
    log.error(s"discovery response status ${response.statusCode}")
    log.error("discovery got response headers " + response.headers.mkString("\n"))
    log.error("discovery got response entity " + response.bodyUtf8)
    None
  }
}
