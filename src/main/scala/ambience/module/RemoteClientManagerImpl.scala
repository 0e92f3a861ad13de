/*
 * Serves a POST login route that sends a username, password and TOTP to an authentication backend
 * and turns its JSON reply into a session cookie. handle runs three steps in order. makeRequest
 * gets the raw reply, either from a registered LocalInfoSupplier or through an HTTP form post.
 * parseResponse decodes that reply into a LoginToken or an error message, and buildReply then
 * stores the email, looks up the enabled user, creates a session and answers with JSON. Any error
 * message becomes a 403 text reply, and with no resource endpoint configured only a 404 login
 * route is served.
 */
package ambience
package module

import session.SessionManager
import gravity.GravityHelper
import module.impl.ExtraGroupsBuilder
import com.alvator.arch.{Elixir, HttpClientRequest, LoggingHelper2}
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import sso.client.ClientModel.*
import Gravity.Handler
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.parser.*
import io.circe.syntax.*
import monix.eval.Task
import cats.data.EitherT
import SessionManager.SessionId
import scala.util.Try

class RemoteClientManagerImpl(userDB: UserDB, sessionManager: SessionManager) extends RemoteClientManager with LoggingHelper2:
  import RemoteClientManager.*
  import CustomOAuth2Client.SessionData

  val encoder = java.util.Base64.getEncoder

  lazy val config: Config = Elixir.get[Config]
  lazy val service: ServiceDefinition = buildServiceDefinition(config.getConfig("elixir.sso.client.service-definition"), "elxsso")

  lazy val CookieName = config.getString("elixir.sso.client.cookie-name")

  /**
   * An empty resource endpoint selects the disabled handler even when a LocalInfoSupplier is
   * registered, because this choice is made before makeRequest ever runs.
   */
  lazy val endpoint: Handler = if service.resourceEndpoint.value.isEmpty then disabledEndpoint else activeEndpoint

  /**
   * Being a lazy val, the warning is logged once, on first use, and the same 404 reply is then
   * reused for every request.
   */
  lazy val disabledResponse: Task[GravityResponse] =
    log.warn("Login disabled as resource endpoint is not defined in elixir.sso.client.service-definition")
    val response = GravityResponse.text("Remote login disabled")
    Task.now(response.copy(Gravity.Status.NotFound))

  lazy val disabledEndpoint: Handler = 
    GravitySystem.fromRoutes(GravityRoute.path("login") { request => disabledResponse } :: Nil)

  lazy val activeEndpoint: Handler = GravitySystem.fromRoutes(
    GravityRoute.pathOnly(Gravity.POST, "login") { request =>
      // The peer IP header may be absent; it is kept with the host so that session creation can
      // record where the login came from.
      val optPeerIP = request.headers.get(Gravity.ElxPeerIP)
      val requestInfo = RequestInfo(optPeerIP, request.host)
      GravityHelper.formItems("username", "password", "totp") { (username, password, totp) =>
        _ => handle(username, password, totp, requestInfo)
      } (request)
    } :: Nil)

  def handle(username: String, password: String, totp: String, requestInfo: RequestInfo): Task[GravityResponse] =
    val req = RequestStructure(username, password, totp, requestInfo)

    for
      bytes <- makeRequest(req)
      // Wrapping in Task makes an exception thrown during parsing fail the task; ordinary decoding
      // problems come back as a Left instead.
      result <- Task(parseResponse(req, bytes))
      reply <- buildReply(result)
    yield reply

  /** authenticates through the local info supplier when one is registered, otherwise through the resource endpoint */
  def makeRequest(req: RequestStructure): Task[String] =
    // If Elixir.get throws, for example because no supplier is registered, the Try fails and
    // getOrElse falls back to the HTTP post.
    Try(Elixir.get[LocalInfoSupplier]).map { lis =>
      for
        optCs <- sequenceOption(service.clientSecret)
        bytes <- lis.resourceAuthentication(service.clientId.value, optCs.map(_.value), req.username, req.password, req.totp)
      yield bytes
    }.getOrElse(originalMakeRequest(req))

  /**
   * Turns an optional Task into a Task of an Option: None gives Task.now(None), while Some(t) runs
   * t and wraps its result, so a task yielding x gives Some(x).
   */
  def sequenceOption[X](a: Option[Task[X]]): Task[Option[X]] = if a.isEmpty then Task.now(None) else a.get.map(Some.apply)

  def originalMakeRequest(req: RequestStructure): Task[String] =
    // These are the form fields of a password grant; withClientSecretT adds client_secret to them
    // only when a secret is configured.
    val entityMap: Map[String, String] = Map("client_id" -> service.clientId.value, "grant_type" -> "password",
      "username" -> req.username, "password" -> req.password, "totp" -> req.totp)
  
    for
      allMap <- withClientSecretT(entityMap)
      body <- 
        log.info(s"Authenticating ${req.username}")
        HttpClientRequest.postT(service.resourceEndpoint.value, allMap, Map.empty)
    yield
      body.bodyUtf8

  def withClientSecretT(map: Map[String, String]): Task[Map[String, String]] =
    service.clientSecret match
      // The secret is fetched through its Task on every call and added under the key
      // client_secret.
      case Some(tCS) => tCS.map { cs => map + ("client_secret" -> cs.value) }
      case None => Task.now(map)

  def parseResponse(req: RequestStructure, response: String): Either[String, LoginToken] =
    log.debug("Response received")
    parse(response) match
      case Right(json) =>
        // A top-level error field takes precedence over every other field, so
        // {"error":"invalid_grant"} gives Left("invalid_grant"); an error that is not a string,
        // such as 42, is rendered with String.valueOf.
        json.hcursor.downField("error").focus match
          case Some(error) => Left(error.asString.getOrElse(String.valueOf(error)))
          case _ => buildLoginToken(req, json)

      case Left(err) =>
        log.error(s"Cannot parse auth server response as json: " + err.toString)
        Left("Cannot parse auth server response")

  def buildLoginToken(request: RequestStructure, json: Json): Either[String, LoginToken] = 
    // Decoding needs every ResponseStructure field. A missing or mistyped field gives a generic
    // Left, and the decoding details only go to the log.
    json.as[ResponseStructure] match
      case Right(response) => Right(LoginToken(request, response))
      case Left(err) =>
        log.error(s"Cannot parse auth server response: " + err.toString)
        Left("Cannot parse auth server response fields")

  def buildReply(value: Either[String, LoginToken]): Task[GravityResponse] = 
    val reply = for
      token <- EitherT(Task.now(value))
      // Only SessionRefused from maintenance mode is turned into a Left message; any other failure
      // of the inner buildReply still fails the task.
      r <- EitherT(buildReply(token).onErrorRecover { case ex: MaintenanceMode.SessionRefused => Left(ex.getMessage) })
    yield r

    // Every Left, whether it comes from parsing or from the user lookup, becomes a 403 text reply
    // carrying its message.
    reply.value.map {
      case Left(error) =>
        val response = GravityResponse.text(error)
        response.copy(Gravity.Status.Forbidden)
      case Right(response) =>
        jsonResponse(response)
    }

  def jsonResponse(r: Response): GravityResponse = GravityResponse.json(r.asJson)

  def buildReply(token: LoginToken): Task[Either[String, Response]] = for
    // The email is stored under the name from the auth reply before the lookup, so it is written
    // even when no enabled user is then found.
    _ <- userDB.setUserEmail(token.response.name, token.response.email)
    optEnabledUser <- UserDB.filterEnabled(userDB.getUserByName(token.response.name))
    // The builder also receives the auth reply; a None from it means there is no user to log in.
    optRealUser <- ExtraGroupsBuilder.run(optEnabledUser, token.response)

    r <- optRealUser match
      case Some(realUser) =>
        
        for
          session <- sessionManager.createSession(token.request.requestInfo, realUser)
        yield
          val sessionId = session.value
          // The cookie holds the session id and user name as compact JSON, which is Base64-encoded
          // below; the response lists only the names of enabled roles.
          val cookieValue = SessionData(sessionId, token.response.name).asJson.noSpaces
          log.info("User " + token.response.name + " authenticated")
          Right(Response(realUser.id, realUser.name, realUser.email, realUser.roles.filter(_.enabled).map(_.name),
            realUser.privileges, CookieName, encodeB64(cookieValue)))

      case None => 
        // This Left is turned into a 403 reply by the Either-based buildReply.
        Task.now(Left("User with name " + token.response.name + " email " + token.response.email + " not found"))
  yield
    r

  /**
   * Uses the basic Base64 encoder on the UTF-8 bytes, which gives padded output without line
   * breaks.
   */
  private def encodeB64(s: String): String = encoder.encodeToString(s.getBytes("UTF-8"))
