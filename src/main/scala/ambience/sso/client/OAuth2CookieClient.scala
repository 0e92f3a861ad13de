/*
 * Runs an OAuth2 authorization-code login for a web app and keeps the signed-in user in a cookie.
 * Requests go through approve. If the cookie is missing or can't be decoded, getAuth redirects the
 * browser to SSO. SSO then calls back into endpoint with a code and a state. endpoint trades the
 * code for a token, fetches user info, and hands it to buildResponse. buildResponse asks the
 * subclass to build the cookie, writes an audit record, and redirects back to the original path.
 * logout clears the cookie and redirects either through the SSO logout endpoint or straight to the
 * given path.
 */
package ambience.sso.client

import ambience.gravity.GravityHelper
import ambience.module.{MaintenanceMode, ProjectConfig}
import ambience.sso.client.ClientModel._
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}
import com.alvator.arch.{Elixir, LoggingMixin}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityCookie, GravityResponse}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import io.circe.Json

object OAuth2CookieClient {
  /**
   * Read lazily on first use, so a Config must be registered with Elixir before any member of this
   * object is touched.
   */
  lazy val config: Config = Elixir.get[Config].getConfig("elixir.sso.client")
  lazy val CookieName: String = config.getString("cookie-name")
  lazy val OpenIdField: String = config.getString("openid-field")
  /**
   * Default scope for the one-argument approve overload.
   */
  lazy val OpenIdScope: Scope = Scope(config.getString("openid-scope"))

  lazy val GroupsField: String = config.getString("groups.field")
  lazy val GroupsMatcher: String = config.getString("groups.matcher")
}

/**
  * OAuth2CookieClient
  * {{{
  *     Client                       Browser                            SSO                          App
  *   (component)                                                    (service)                   (service)
  *       |                           |                               |                               |
  *       |                           |------ app request ----------------------------------------->  |
  *       |  <--------------------------------------------------- request redirect to SSO --------- |
  *       | --------------------- redirect to SSO ------------------> |                               |
  *       |                           | <------- request login page - |                               |
  *                                   | - login page ---------------> |                               |
  *                                   | --------(user login) -------> |                               |
  *       |  <--------------------------- redirect to client -------- |                               |
  *       | --------------------- redirect to client --------------------------------------------->  |
  *       |  validate auth code       |                               |                               |
  *       | ---------------- ask for access token ---------------->   |                               |
  *       | <-------------- return access token ----------------  |   |                               |
  *       |  validate access token    |                               |                               |
  *       | ------------------- decode user info ------------------->|                               |
  *       | <-------------------- user info ---------------------- |                                |
  *       |-------- set cookie and redirect to client ---------------------------------------------> |
  *
  * }}}
  *
  * @param serviceName  service name in the service-definition config
  * @param ssoClientState client data provider
  * @param uriMapper uri transform (identity by default)
  */
abstract class OAuth2CookieClient(
  serviceName: String,
  ssoClientState: SSOClientState,
  uriMapper: Gravity.Path => Gravity.Path = identity) {
  // The self-type requires LoggingMixin to be mixed in, because `log` is used throughout.
  this: LoggingMixin =>

  /**
   * Lazy, so the handler and service definition are built on the first request rather than at
   * construction.
   */
  lazy val clientHandler = new ClientHandler(ssoClientState)
  lazy val service: ServiceDefinition =
    buildServiceDefinition(
      OAuth2CookieClient.config.getConfig("service-definition"),
      serviceName)
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  val auditComponent = Component("kernel", "oauth2-client")
  val auditSessionComponent = Component("kernel", "session")

  protected implicit val scheduler: Scheduler = Scheduler.global

  /**
    * Returns either an error or a new cookie!
    */
  protected def buildCookie(
    requestInfo: RequestInfo,
    ui: AuthUserInfo): Task[Either[String, GravityCookie]]

  /**
   * Continuation style: the subclass decodes the cookie and calls fn with Some(userInfo) or None,
   * and the Handler fn returns is the result.
   */
  protected def decodeCookie(cookie: Cookie)(fn: Option[UserInfo] => Handler): Handler
  protected def logoutSession(cookieValue: String): Task[Unit]

  /**
    * If client has valid SSO cookie, will pass user info to a given route.
    * Otherwise, client will start or continue SSO cycle.
    */
  def approve(innerRoute: UserInfo => Handler): Handler = approve(OAuth2CookieClient.OpenIdScope)(innerRoute)

  /**
    * If client has valid SSO cookie, will pass user info to a given route.
    * Otherwise, client will start or continue SSO cycle.
    */
  def approve(scope: Scope)(innerRoute: UserInfo => Handler): Handler =
    // A cookie missing and a cookie that can't be decoded lead to the same place, a fresh SSO
    // redirect. Only the logged reason differs.
    GravityHelper.getCookie(OAuth2CookieClient.CookieName) {
      case Some(c) =>
        decodeCookie(Cookie(c.value)) {
          case Some(userInfo) =>
            innerRoute(userInfo)
          case None =>
            getAuth(scope, "can't decode cookie")
        }
      case None =>
        getAuth(scope, "no cookie")
    }

  /**
   * Like approve, but it never starts an SSO round trip. Any failure falls through to elseHandler,
   * which is NotFoundHandler by default.
   */
  def ifCookieApproved(
    innerRoute: UserInfo => Handler,
    elseHandler: Handler = NotFoundHandler): Handler =
    GravityHelper.getCookie(OAuth2CookieClient.CookieName) {
      case Some(c) =>
        decodeCookie(Cookie(c.value)) {
          case Some(userInfo) =>
            innerRoute(userInfo)
          case None =>
            elseHandler
        }
      case None =>
        elseHandler
    }

  /**
   * Returns the empty string when the configured field is absent or isn't a JSON string.
   */
  def openIdField(ui: UserInfo): String =
    ui.json.hcursor
      .downField(OAuth2CookieClient.OpenIdField)
      .as[String]
      .getOrElse("")

  /**
    * The endpoint handler that SSO service will redirect to with an authorization code.
    */
  def endpoint: Handler = request => {
    // Only GET is accepted. Both code and state must be present: a callback with only ?code=abc
    // yields BadRequest.
    if (request.method != GET) MethodNotAllowedResponseT
    else {
      val optTask: Option[Task[GravityResponse]] = for {
        code <- request.parameters.get("code")
        state <- request.parameters.get("state")
      } yield endpoint(code, state)(request)

      optTask.getOrElse(BadRequestResponseT)
    }
  }

  def endpoint(code: String, state: String): Handler = {
    // When the service is in debug mode, the raw authorization code is written to the log.
    if(service.debug) log.info(s"endpoint code=$code state=$state")
    // The whole exchange runs inside EndpointInterceptor.run, keyed by the state value.
    EndpointInterceptor.run(state) { request =>
      val tokenT = clientHandler.convertToToken(service, Code(code), State(state))
      val userInfoT = tokenT.flatMap {
        // A failed token exchange short-circuits: its Left is passed on and getAuthUserInfo is
        // never called.
        case Left(msg) ⇒ Task.now(Left(msg))
        case Right(authCodeGranted) ⇒
          clientHandler.getAuthUserInfo(service, authCodeGranted)
      }

      userInfoT.flatMap {
        // A Left from either step renders an HTML page with the message and a Retry link to the
        // project's WebURL. No cookie is set.
        case Left(msg) ⇒
          val rootUrl = Elixir.get[ProjectConfig].WebURL
          val html =
            s"""<html>
               |<body>
               |<h1>SSO Failed</h1>
               |<p>$msg</p>
               |<p><a href="$rootUrl">Retry</a></p>
               |</body>
               |</html>""".stripMargin

          Task.now(GravityResponse.html(html))

        case Right(ui) ⇒
          // The peer IP comes from the ElxPeerIP header and may be absent.
          val optPeerIP = request.headers.get(Gravity.ElxPeerIP)
          buildResponse(RequestInfo(optPeerIP, request.host), ui)
      }
    }
  }

  def auditSuccess(
    requestInfo: RequestInfo,
    ui: AuthUserInfo,
    cookie: GravityCookie): Unit = {
    // The audit subject is the OpenID field, or the empty string if it is missing.
    val sub = ui.json.hcursor
      .downField(OAuth2CookieClient.OpenIdField)
      .as[String]
      .toOption
      .getOrElse("")
    // deepMerge lets the right-hand object win, so an existing "ip" key in the user info is
    // replaced by the request IP.
    val extras = ui.json.deepMerge(
      Json.obj("ip" -> Json.fromString(requestInfo.requestIP))).noSpaces
    val action = Success("sso-client", "Accepted", Some(extras))
    val auditMsg = AuditMessage(sub, auditComponent, action)

    auditAppender.append(auditMsg)
  }

  def auditFailure(requestInfo: RequestInfo, ui: AuthUserInfo, err: String): Unit = {
    val sub = ui.json.hcursor
      .downField(OAuth2CookieClient.OpenIdField)
      .as[String]
      .toOption
      .getOrElse("")
    // Same as auditSuccess, plus an "error" key carrying the cookie-building error.
    val extras = ui.json.deepMerge(Json.obj(
      "ip" -> Json.fromString(requestInfo.requestIP),
      "error" -> Json.fromString(err))).noSpaces

    val action = Failure("sso-client", "Rejected", Some(extras))
    val auditMsg = AuditMessage(sub, auditComponent, action)

    auditAppender.append(auditMsg)
  }

  /**
    * Local logout that will redirect to a given location and also log out of SSO if supported
    * @param redirectTo The local app root path (may not be root)
    * @param otherCookies Any other cookies to delete when logging out
    */
  def logout(redirectTo: String, otherCookies: List[String] = Nil): Handler = request => {
    // Logout accepts POST only.
    if (request.method != POST) MethodNotAllowedResponseT
    else {
      log.info(s"logout $otherCookies")
      request.cookies.get(OAuth2CookieClient.CookieName) match {
        case Some(c) =>
          // Setting the value to "deleted" with max-age 0 and path "/" tells the browser to drop
          // the SSO cookie.
          val delCookie = buildCookie(OAuth2CookieClient.CookieName, "deleted", Some(0L)).asSetCookieHeader

          // The server-side session is ended before the redirect is built. If logoutSession fails,
          // the Task fails and no redirect or cookie deletion is sent.
          logoutSession(c.value).flatMap { _ =>
            Task(doLogout(redirectTo, otherCookies, c.value).withHeader(delCookie)).map { response =>
              response
            }
          }
        case None =>
          // no cookie
          log.info(s"No cookie available, so redirecting to $redirectTo")
          // With no SSO cookie, only a plain 302 is sent. The cookies in otherCookies are not
          // cleared on this path.
          Task.now(GravityResponse(Status(302), Headers(Header.Location(redirectTo))))
      }
    }
  }

  protected def doLogout(redirectTo: String, otherCookies: List[String], cookieInfo: String): GravityResponse = {
    // Each extra cookie is cleared the same way: empty value, max-age 0.
    val removeOthers = otherCookies.map(oc => buildCookie(oc, "", Some(0L)).asSetCookieHeader)
    if(service.logoutEndpoint.value.nonEmpty){
      // Example: logout endpoint L, redirectTo "/app" and client id "c1" give Location
      // L?ret=/app&logout_uri=/app&client_id=c1, so SSO can send the browser back afterwards.
      val redirect = Header.Location(new StringBuilder(service.logoutEndpoint.value)
        .append("?ret=").append(redirectTo)
        .append("&logout_uri=").append(redirectTo)
        .append("&client_id=").append(service.clientId.value)
        .toString)
      val headers = Headers(redirect :: removeOthers: _*)
      log.debug(s"SSO Logout by $cookieInfo")
      GravityResponse(Status(302), headers)
    }
    else {
      // If no logout endpoint is configured, only local cookies are cleared and the browser goes
      // straight to redirectTo.
      val redirect = Header.Location(redirectTo)
      val headers = Headers(redirect :: removeOthers: _*)
      log.debug(s"Local Logout by $cookieInfo")
      GravityResponse(Status(302), headers)
    }
  }

  protected def getAuth(scope: Scope, reason: String): Handler = request => {
    log.info(s"getAuth($scope,$reason)")
    // The requested path goes through uriMapper and travels to SSO as OriginalUri. It comes back
    // as authGranted.originalUri, which buildResponse redirects to.
    val originalUri = request.path

    clientHandler
      .getRedirectURIT(
        service,
        "code",
        scope,
        OriginalUri(uriMapper(originalUri).toString)
      )
      .map { uri ⇒
        log.debug(s"Redirecting to $uri")

        val headers = Headers(Header.Location(uri))
        // A 307 here, while the other redirects in this class use 302.
        GravityResponse(Status.TemporaryRedirect, headers)
      }
  }

  protected def buildResponse(requestInfo: RequestInfo, ui: AuthUserInfo): Task[GravityResponse] = {
    // On success, the new cookie and the redirect to the original URI go out together in a single
    // 302.
    buildCookie(requestInfo, ui).map {
      case Right(cookie) =>
        log.info("buildResponse redirecting to " + ui.authGranted.originalUri)
        auditSuccess(requestInfo, ui, cookie)
        val headers = Headers(
          Header.Location(ui.authGranted.originalUri.value),
          cookie.asSetCookieHeader)
        GravityResponse(Status(302), headers)
      case Left(err) =>
        log.warn(s"Cannot build cookie for $ui: $err")
        auditFailure(requestInfo, ui, err)
        // If the subclass can't build a cookie, the user is sent through doLogout to a page under
        // WebURL: the maintenance page while maintenance mode is on, otherwise the unknown-user
        // page. If an SSO logout endpoint is configured, this also logs the user out of SSO.
        val maintenanceMode = MaintenanceMode.isEnabled
          if(maintenanceMode)
            doLogout(Elixir.get[ProjectConfig].WebURL +
              "/maintenance-mode.html", Nil, "Maintenance Mode")
          else
            doLogout(Elixir.get[ProjectConfig].WebURL +
              "/unknown-user.html", Nil, "Unknown user")
    }
  }

  /**
   * A concrete overload, told apart from the abstract buildCookie by its parameter list. Every
   * cookie it makes is HTTP-only and scoped to "/". A max-age of Some(0) marks the cookie for
   * deletion.
   */
  protected def buildCookie(
                             name: String,
                             value: String,
                             optMaxAge: Option[Long] = None): GravityCookie = {
    log.info(s"buildCookie $name $optMaxAge")
    GravityCookie(name = name, value = value, maxAge = optMaxAge, path = Some("/"), httpOnly = true)
  }
}
