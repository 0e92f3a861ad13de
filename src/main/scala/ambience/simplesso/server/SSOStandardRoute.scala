/*
 * Maps the HTTP endpoints of a single sign-on server onto handlers and passes each request on for
 * processing. apply builds the route table. Each handler pulls its required query parameters, form
 * items, headers or path segment, wraps them in typed request values, and hands them to
 * ServerHandler or ResetHandler, which return the Task of the response. A cookie named cookieName
 * identifies the user agent: the authorization handler reuses it or makes a new one, login and
 * password reset reject requests without it, and logout expires it. The companion object reads
 * configuration flags lazily and normalises username case.
 */
package ambience.simplesso.server

import java.util.Base64
import java.util.UUID.randomUUID

import scala.jdk.DurationConverters.JavaDurationOps
import scala.util.Try

import ambience.gravity.GravityHelper._
import ambience.module.{GetFromDirectoryImpl, ProjectConfig}
import ambience.simplesso.oidc.OIDC
import ambience.simplesso.server.ServerModel._
import com.alvator.arch.Elixir.get
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver.I18N._
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler

class SSOStandardRoute(projectConfig: ProjectConfig, cookieName: String, serverHandler: ServerHandler,
                       resetHandler: ResetHandler) {

  import SSOStandardRoute._

  /**
   * The named routes come first and the static-file route built by GravityRoute.all comes last.
   */
  def apply(): Handler = GravitySystem.fromRoutes(List(
    GravityRoute.pathOnly(GET, "auth", authHandler),
    GravityRoute.pathOnly(POST, "token", tokenHandler),
    GravityRoute.pathOnly(POST, "idtoken", idTokenHandler),
    GravityRoute.path("jwks", jwksHandler),
    GravityRoute.pathOnly(POST, "resource", resourceHandler),
    GravityRoute.pathOnly(POST, "login", loginHandler),
    GravityRoute.pathOnly(POST, "check-2fa", Check2FA(serverHandler)),
    GravityRoute.pathOnly(POST, "reset-password", resetPasswordHandler),
    GravityRoute.path("reset-confirmation/*", resetConfirmationHandler),
    GravityRoute.path("userinfo", userInfoHandler _),
    GravityRoute.path("logout", logoutHandler _),
    GravityRoute.all(getFromDirectory),
  ))

  /**
   * Built on first use; serves files from the simple-sso folder under projectConfig.WebRootDir.
   */
  lazy val getFromDirectory = new GetFromDirectoryImpl(new java.io.File(projectConfig.WebRootDir, "simple-sso"))

  // Authorization Request
  def authHandler: Handler = parameters("client_id", "response_type", "redirect_uri", "state") {
    (clientId, responseType, redirectUri, state) => request => {

      val optScope = request.parameters.get("scope")
      val optCookie = request.cookies.get(cookieName)

      val now = System.currentTimeMillis

      // reuse the non-blank cookie value from the user agent, else start with a new UUID
      val cookieValue = optCookie.flatMap(c => opt(c.value.trim)).getOrElse(randomUUID.toString)
      // A cookie value of only spaces trims to "", opt turns that into None, and a fresh random
      // UUID is used instead. The resulting Cookie travels inside the CodeRequest.
      val cookie = Cookie(cookieName, cookieValue)

      val language = getAcceptLanguage(request)

      val codeRequest = CodeRequest(When(now), ClientId(clientId),
        ResponseType(responseType), RedirectUri(redirectUri),
        optScope.map(value => Scope(value)), State(state), cookie, language)

      serverHandler.handle(codeRequest)
    }
  }

  def tokenHandler: Handler =
    formItems("client_id", "grant_type", "code", "redirect_uri") {
      (clientId, grantType, code, redirectUri) => request => {

        // client_secret is optional; collect keeps it only when the form item is an AttributeItem,
        // so any other item kind gives None.
        val optClientSecret = request.formItems.get("client_secret").collect { case a: AttributeItem => a.value }

        val tokenRequest = TokenRequest(ClientId(clientId), optClientSecret.map(ClientSecret(_)),
          GrantType(grantType), Code(code), RedirectUri(redirectUri))
        serverHandler.handle(tokenRequest)
      }
    }

  def idTokenHandler: Handler =
    formItems("grant_type", "code", "redirect_uri") { (grantType, code, redirectUri) => request => {

      val bearer = request.headers.get("Authorization").map(_.stripPrefix("Basic ").trim)

      // A missing header, undecodable Base64, or text without a colon all fall back to an empty
      // client id and secret, and the request still goes to handleOIDC.
      val (clientId, clientSecret) = bearer
        .flatMap(b => Try(new String(Base64.getDecoder.decode(b), UTF_8)).toOption)
        .filter(_.contains(":"))
        .map { s =>
          // The split happens at the first colon, so decoded text "app:s3:cret" gives client id
          // "app" and secret "s3:cret".
          val idx = s.indexOf(":")
          (ClientId(s.substring(0, idx)), ClientSecret(s.substring(idx + 1))) }
        .getOrElse((ClientId(""), ClientSecret("")))

      val tokenRequest = OIDCTokenRequest(ClientInfo(clientId, clientSecret),
        GrantType(grantType), Code(code), RedirectUri(redirectUri))

      serverHandler.handleOIDC(tokenRequest)
    }}

  /**
   * Returns OIDC.JWKS as JSON without looking at the request.
   */
  def jwksHandler: Handler = _ => Task { GravityResponse.json(OIDC.JWKS) }

  // resource owner password credentials grant, only when enabled in the config
  def resourceHandler: Handler = formItems("client_id", "grant_type", "username", "password", "totp") {
    (clientId, grantType, username, password, totp) => request => {

      val optClientSecret = request.formParameter("client_secret")

      // When the flag is false, the attempt is logged with the username and host and answered with
      // ForbiddenResponseT without reaching serverHandler.
      if (SSOStandardRoute.ResourceOwnerPasswordEnabled) {
        val resourceOwnerPasswordRequest = ResourceOwnerPasswordRequest(ClientId(clientId), optClientSecret.map(ClientSecret(_)),
          GrantType(grantType), coerceCase(Username(username)), Password(password), Totp(totp))
        serverHandler.handle(resourceOwnerPasswordRequest)
      } else {
        SSOStandardRoute.log.warn(s"ResourceOwnerPassword protocol is disabled (request by $username at ${request.host})")
        ForbiddenResponseT
      }
    }
  }

  def loginHandler: Handler = formItems("username", "password", "totp", "rnd") {
    (username, password, totp, rnd) => request => {

      // Without the cookie the request is answered as a bad request before serverHandler is
      // called.
      request.cookies.get(cookieName) match {
        case Some(cookie) =>

          val loginRequest = LoginRequest(coerceCase(Username(username)), Password(password), Totp(totp), Rnd(rnd),
            Cookie(cookieName, cookie.value), getAcceptLanguage(request))

          serverHandler.handle(loginRequest)

        case None => BadRequestResponseT("Missing login request cookie")
      }
    }
  }

  def resetPasswordHandler: Handler = formItems("username", "rnd") {
    (username, rnd) => request => {

      request.cookies.get(cookieName) match {
        case Some(cookie) =>

          val language = getAcceptLanguage(request)
          val resetRequest = ResetRequest(coerceCase(Username(username)), Rnd(rnd), Cookie(cookieName, cookie.value), language)

          resetHandler.handle(resetRequest)

        case None =>
          BadRequestResponseT("Missing reset password cookie")
      }
    }
  }

  /**
   * seg1 passes the single path segment after "reset-confirmation/" as the confirmation value.
   */
  def resetConfirmationHandler: Handler = seg1 { resetConfirmation => request => {
    resetHandler.confirm(getAcceptLanguage(request), resetConfirmation.value) }
  }

  def logoutHandler(request: GravityRequest): Task[GravityResponse] = {

    val optReturnUri = request.parameters.get("ret").map(ReturnUri(_))
    val language = getAcceptLanguage(request)

    request.cookies.get(cookieName) match {
      case Some(cookie) =>

        val req = LogoutRequest(Cookie(cookieName, cookie.value), optReturnUri, language)
        // After the logout is handled, a copy of the cookie with maxAge 0 is added as a Set-Cookie
        // header so the client drops it.
        serverHandler.handle(req).map(_.withHeader(cookie.copy(maxAge = Some(0L)).asSetCookieHeader))

      case None =>
        // With no cookie, the placeholder value "unknown" is passed and no Set-Cookie header is
        // added.
        val req = LogoutRequest(Cookie(cookieName, "unknown"), optReturnUri, language)
        serverHandler.handle(req)
    }
  }

  def userInfoHandler(request: GravityRequest): Task[GravityResponse] = {

    // bearer token from the Authorization header
    val optBearer = request.headers.get("Authorization").map(_.stripPrefix("Bearer ").trim)

    optBearer match {
      case Some(tok) =>
        val at = AccessToken(Token(tok))
        // The token is checked first, and only a valid one leads to a UserInfoRequest.
        serverHandler.isValidAccessToken(at).flatMap { valid =>
          if (valid) serverHandler.handle(UserInfoRequest(at)) else BadRequestResponseT("Invalid access_token")
        }
      case None =>
        BadRequestResponseT("No access_token")
    }
  }
}

object SSOStandardRoute extends LoggingHelper2 {

  /**
   * Made implicit so that code importing SSOStandardRoute._ runs Tasks on the global scheduler.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Each flag is read from the Config on first access and kept afterwards. A missing key makes
   * Typesafe Config throw at that first access.
   */
  lazy val ResourceOwnerPasswordEnabled = get[Config].getBoolean("elixir.sso.server.resource-owner-password-enabled")
  lazy val Allow2FACheck = get[Config].getBoolean("elixir.sso.server.allow-2fa-check")
  lazy val ForceLowerCaseUsernames = get[Config].getBoolean("elixir.sso.server.force-usernames-lowercase-bad-idea")
  lazy val DelayFailedLogin = get[Config].getDuration("ambience.simple-sso.delay-failed-login").toScala

  /**
   * With ForceLowerCaseUsernames true, "Alice" becomes "alice"; otherwise the username is returned
   * unchanged.
   */
  def coerceCase(u: Username): Username = if (ForceLowerCaseUsernames) Username(u.value.toLowerCase) else u

  /**
   * An empty string becomes None, so a blank cookie value leads authHandler to a new UUID.
   */
  private def opt(s: String): Option[String] = if (s.isEmpty) None else Some(s)
}
