/*
 * Authenticates requests for route handlers, either by an "elx.token" API token (query parameter
 * or Authentication header) or by the SSO session cookie handled through the OAuth2CookieClient
 * base class. After an OAuth2 login, buildCookie(requestInfo, ui) maps the identity claim to a
 * local user, may create that user, opens a session in the SessionManager, audits it and returns a
 * cookie carrying the session id as Base64-encoded JSON. Later requests decode that cookie back to
 * the session's user, and handlers then receive a UserDB.User with access logged first. Logout
 * decodes the same cookie, audits, and hands the session id to the session manager.
 */
package ambience.module

import java.util.Base64

import ambience.arch.Arch
import ambience.module.impl.ExtraGroupsBuilder
import ambience.sso.client.ClientModel.{AuthUserInfo, Cookie, OriginalUri, RequestInfo, Scope, UserInfo}
import ambience.sso.client.{OAuth2CookieClient, SSOClientState}
import cats.implicits._
import cats.data.EitherT
import ambience.module.UserDB.{RoleIdName, User}
import ambience.session.SessionManager
import ambience.session.SessionManager.SessionId
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditMessage
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.{Gravity, GravityCookie, GravityRequest, GravityResponse}
import com.alvator.gravity.Gravity._
import io.circe.Json
import monix.eval.Task
import io.circe.generic.auto._
import io.circe.syntax._

import scala.collection.mutable
import scala.jdk.CollectionConverters._

object CustomOAuth2Client {

  /**
   * Cookie payload: the session uuid plus the user name, serialized to JSON and Base64 by
   * buildCookie(sessionId, sub) and read back by SessionDataDecoder.
   */
  final case class SessionData(uuid: String, name: String)

}

trait CustomOAuth2Client {

  def endpoint: Handler

  def bumpActivity: Handler

  def logout(redirectTo: String, otherCookies: List[String] = Nil): Handler

  def approveWithUser(innerRoute: UserDB.User => Handler): Handler

  def ifAuthenticated(innerRoute: UserDB.User => Handler): Handler
  def optAuthenticated(innerRoute: Option[UserDB.User] => Handler): Handler

}

class CustomOAuth2ClientImpl(projectConfig: ProjectConfig,
                             userDB: UserDB,
                             apiTokenDB: APITokenDB,
                             sessionManager: SessionManager,
                             ssoClientState: SSOClientState)
  extends OAuth2CookieClient("elxsso", ssoClientState, identity)
    with CustomOAuth2Client
    with LoggingHelper2 {

  /**
   * All settings below are read once when the instance is built, so later config changes are not
   * seen by this instance.
   */
  val config = OAuth2CookieClient.config

  val CookieSameSite: String = config.getString("cookie-same-site")
  val CookieSecure: Boolean = config.getBoolean("cookie-secure")
  val CookieExtensions: String = config.getString("cookie-extensions")
  /**
   * Compared case-insensitively in adjustCase, so "lower" and "LOWER" both lowercase the claim;
   * any other value keeps it unchanged.
   */
  val OpenIdCase: String = config.getString("openid-case")
  val OpenIdFieldStripDomain: Boolean = config.getBoolean("openid-field-strip-domain")
  val AddAuthenticatedUsers: Boolean = config.getBoolean("add-authenticated-users.enabled")
  val AddRoles: List[String] = config.getStringList("add-authenticated-users.roles").asScala.toList

  val encoder: Base64.Encoder = Base64.getEncoder

  val bumpActivityLogic = new BumpActivityLogic(sessionManager, OAuth2CookieClient.CookieName)

  Elixir.registerInstance(service)

  type UserHandler = User => Handler
  type OptUserHandler = Option[User] => Handler

  /**
   * Lifts a handler that needs a user into one taking an Option: a missing user yields Forbidden,
   * a present one is access-logged before the handler runs.
   */
  def opt(uh: UserHandler): OptUserHandler = {
    case Some(user) =>
      logAccess(user)(uh)
    case None =>
      Gravity.ForbiddenHandler
  }

  def approveWithUser(innerRoute: UserHandler): Handler =
    approveWithOptUser(opt(innerRoute))

  /**
   * An API token takes precedence over the cookie; with a token, a failed lookup reaches opt as
   * None and so answers Forbidden, as does user JSON that buildUser cannot parse.
   */
  def approveWithOptUser(innerRoute: OptUserHandler): Handler = request =>
    extractElxToken(request) match {
      case Some(token) =>
        approvedElxToken(token, innerRoute)(request)
      case None => {
        approve(OAuth2CookieClient.OpenIdScope) { userInfo =>
          innerRoute(buildUser(userInfo))
        }(request)
      }
    }

  /**
   * Token path: an unknown token gives Forbidden through opt. Cookie path: user JSON that fails to
   * parse gives BadRequest, and the route runs without the logAccess call the token path makes.
   */
  def ifAuthenticated(innerRoute: UserHandler): Handler = (request: GravityRequest) => {
    extractElxToken(request) match {
      case Some(token) =>
        approvedElxToken(token, opt(innerRoute))(request)
      case None => {
        ifCookieApproved { userInfo =>
          buildUser(userInfo) match {
            case Some(user) => innerRoute(user)
            case None => Gravity.BadRequestHandler
          }
        }(request)
      }
    }
  }

  /**
   * Unlike the other entry points the route itself decides what to do with None; innerRoute(None)
   * is handed to ifCookieApproved as its second argument.
   */
  def optAuthenticated(innerRoute: OptUserHandler): Handler = request =>
    extractElxToken(request) match {
      case Some(token) =>
        approvedElxToken(token, innerRoute)(request)
      case None => {
        ifCookieApproved({ userInfo =>
          logAccess(buildUser(userInfo))(innerRoute)
        }, innerRoute(None))(request)
      }
    }

  /**
   * The query parameter wins over the header: with "?elx.token=abc" and header "elx.token xyz" the
   * result is "abc".
   */
  def extractElxToken(request: GravityRequest): Option[String] = {
    request.parameters.get("elx.token")
      .orElse(extractElxTokenFromAuthentication(request))
  }

  def extractElxTokenFromAuthentication(request: GravityRequest): Option[String] = {
    request.headers.get("Authentication") match {
      // The prefix match is case-sensitive and needs exactly "elx.token " with one space; extra
      // spaces after it are trimmed, so "elx.token   abc" gives "abc", while "Bearer abc" gives
      // None.
      case Some(value) if value.startsWith("elx.token ") =>
        Some(value.stripPrefix("elx.token ").trim)
      case _ =>
        None
    }
  }

  /**
   * The request path is passed to the lookup together with the token; no match runs the route with
   * None instead of failing here.
   */
  def approvedElxToken(token: String, innerRoute: OptUserHandler): Handler = request => {
    apiTokenDB.lookupUserForToken(token, request.path).flatMap {
      case Some(apiInfo) =>
        handleTokenRoute(token, apiInfo, request.host, innerRoute)(request)
      case _ =>
        innerRoute(None)(request)
    }
  }

  /**
   * The access log entry is written before the inner route runs, so it is recorded even if the
   * route later fails.
   */
  def logAccess(user: User)(inner: UserHandler): Handler =
    (request: GravityRequest) => {
      for {
        _   <- AccessLogging.logUser(request, user.name)
        ret <- inner(user)(request)
      } yield ret
    }

  def logAccess(optUser: Option[User])(inner: OptUserHandler): Handler =
    (request: GravityRequest) => {
      for {
        // No log entry is written for an anonymous request.
        _   <- optUser.map(user => AccessLogging.logUser(request, user.name)).getOrElse(Task.unit)
        ret <- inner(optUser)(request)
      } yield ret
    }

  /**
   * When the token record asks for a cookie, a session is created and its Set-Cookie header is
   * appended to the route's response; if session creation returns Left, the route runs with None
   * and without access logging.
   */
  def handleTokenRoute(token: String, apiInfo: APITokenDB.APIInfo, clientIP: String, innerRoute: OptUserHandler): Handler =
    request => {
      val user = apiInfo.user

      val optPeerIP = request.headers.get(ElxPeerIP)
      val requestInfo = RequestInfo(optPeerIP, request.host)

      if (apiInfo.addCookie) {
        buildSession(requestInfo, user).flatMap {
          case Right(cookie) =>
            logAccess(Some(user))(innerRoute)(request)
              .map { response =>
                // Client will follow up with cookie on next request
                log.info("Setting cookie for APIToken " + Arch.maskUUID(token))
                val headers = response.headers + cookie.asSetCookieHeader
                response.copy(headers = headers)
              }
          case Left(err) =>
            innerRoute(None)(request)
        }
      } else {
        logAccess(Some(user))(innerRoute)(request)
      }
    }

  /**
   * A Left from decoding the session or claim JSON is logged with the full JSON and turned into
   * None, which callers map to Forbidden or BadRequest.
   */
  def buildUser(userInfo: UserInfo): Option[User] = {
    userInfo.json.as[User] match {
      case Right(user) => Some(user)
      case Left(err) =>
        log.error("" + err + " Invalid user json: " + userInfo.json.noSpaces)
        None
    }
  }

  def bumpActivity: Handler = bumpActivityLogic.apply

  protected def buildCookie(requestInfo: RequestInfo, ui: AuthUserInfo): Task[Either[String, GravityCookie]] = {
    val optField = ui.json.hcursor.downField(OAuth2CookieClient.OpenIdField).as[String].toOption
    val sub = fixOpenIdField(optField.getOrElse(""))
    if (sub.isEmpty) {
      return Task.now(
        Left(s"openId field ${OAuth2CookieClient.OpenIdField} with value '${optField.getOrElse("")}' is empty after pre-processing")
      )
    }

    // email is optional, it may not be in the scope of the auth request
    val email = ui.json.hcursor.downField("email").as[String].toOption.getOrElse("")
    val changePassword = ui.json.hcursor.downField("elxsso_changePassword").as[Boolean].toOption.getOrElse(false)

    for {
      // Runs before the lookup and even when the email claim is absent, in which case "" is
      // stored.
      _       <- userDB.setUserEmail(sub, email)
      optUser <- UserDB.filterEnabled(userDB.getUserByName(sub))
      reply   <-
        ExtraGroupsBuilder.run(optUser, ui).flatMap {
          case Some(realUser) =>
            // The restriction applies to the user copy placed in the session; this code writes
            // nothing back to the user store.
            val user = if (changePassword) changePasswordUser(realUser) else realUser
            buildSession(requestInfo, user)
          case None =>
            handleNoUser(requestInfo, sub, email, ui)
        }
    } yield reply
  }

  protected def fixOpenIdField(s: String): String =
    adjustCase(stripDomain(s))

  protected def stripDomain(s: String): String =
    if (OpenIdFieldStripDomain)
      // Keeps everything before the first '@'; a value with no '@' is kept whole.
      s.takeWhile(_ != '@')
    else
      s

  protected def adjustCase(s: String): String =
    OpenIdCase.toUpperCase match {
      case "UPPER" => s.toUpperCase
      case "LOWER" => s.toLowerCase
      case _       => s
    }

  /**
   * Each EitherT step runs only if the previous one returned Right, so a failed addUser stops
   * before the email is saved or a session is made. With the option disabled, a Left naming the
   * sub and email is returned.
   */
  protected def handleNoUser(requestInfo: RequestInfo, sub: String, email: String, ui: AuthUserInfo): Task[Either[String, GravityCookie]] = {
    if (AddAuthenticatedUsers) {
      val ret: EitherT[Task, String, GravityCookie] = EitherT(addUser(sub)).flatMap { user =>
        // save email on first login
        EitherT(userDB.setUserEmail(sub, email).map(_ => ().asRight[String])).flatMap { _ =>
          // when adding from authenticated session, we need to run ExtraGroupsBuilder again
          EitherT(ExtraGroupsBuilder.run(user, ui).map(_.asRight[String])).flatMap { augUser =>
            EitherT(buildSession(requestInfo, augUser)).map { cookie =>
              cookie
            }
          }
        }
      }
      ret.value
    } else
      Task.now(Left(s"User with sub $sub email $email not found"))
  }

  /**
   * Session creation, audit and cookie run in that order; only MaintenanceMode.SessionRefused
   * becomes a Left, any other failure, including one from the audit, fails the Task.
   */
  protected def buildSession(requestInfo: RequestInfo, user: User): Task[Either[String, GravityCookie]] =
    (for {
      sessionId <- sessionManager.createSession(requestInfo, user)
      _         <- auditNewSession(user, requestInfo, sessionId)
      reply     <- buildCookie(sessionId, user.name)
    } yield reply).onErrorRecover { case ex: MaintenanceMode.SessionRefused => Left(ex.getMessage) }

  protected def auditNewSession(user: User, requestInfo: RequestInfo, sessionId: SessionId): Task[Unit] = Task {
    val tuples = Array(
      ("clientIP", Json.fromString(requestInfo.peerIP.getOrElse(""))),
      ("roles",    Json.fromValues(user.roles.toList.map(_.name).sorted.map(Json.fromString)))
    )
    val info = Json.obj(tuples: _*)
    val action = AuditAPI.Success(sessionId.value, "Created", Some(info.noSpaces))
    auditAppender.append(AuditMessage(user.name, auditSessionComponent, action))
  }

  protected def auditDeleteSession(user: User, sessionId: SessionId): Task[Unit] = Task {
    val tuples = Array(
      ("roles", Json.fromValues(user.roles.toList.map(_.name).sorted.map(Json.fromString)))
    )
    val info = Json.obj(tuples: _*)
    val action = AuditAPI.Success(sessionId.value, "Deleted", Some(info.noSpaces))
    auditAppender.append(AuditMessage(user.name, auditSessionComponent, action))
  }

  /**
   * Always returns Right; the value is the UTF-8 Base64 of JSON such as {"uuid":"…","name":"ab"}.
   */
  protected def buildCookie(sessionId: SessionId, sub: String): Task[Either[String, GravityCookie]] = {
    val data: CustomOAuth2Client.SessionData = CustomOAuth2Client.SessionData(sessionId.value, sub)
    val cookieValue = data.asJson.noSpaces
    log.info(s"Cookie for session ${Arch.maskUUID(sessionId.value)}")
    Task.now(Right(buildCookie(OAuth2CookieClient.CookieName, encodeB64(cookieValue))))
  }

  protected def addUser(name: String): Task[Either[String, User]] = {
    log.info(s"Adding authenticated user: ${name}")
    userDB.addAuthenticatedUser(name, AddRoles)
  }

  /**
   * Users holding the NoForcePasswordChange privilege are exempt. Otherwise roles are emptied and
   * privileges cut down, e.g. {"x", "mod-user-settings"} becomes {"mod-user-settings",
   * "force-change-password"}.
   */
  protected def changePasswordUser(user: User): User =
    if (user.privileges.contains(CorePrivileges.NoForcePasswordChange.name)) {
      user
    } else {
      log.info(s"Restricting user ${user.name} privileges until they change password")
      user.copy(
        roles = Set.empty[RoleIdName],
        privileges = user.privileges.filter(priv => priv == "mod-user-settings") + "force-change-password"
      )
    }

  /**
   * SameSite and the extra extensions are joined with "; ", e.g. SameSite "Lax" and extensions
   * "Partitioned" give "SameSite=Lax; Partitioned"; both empty gives no extension. Path is "/" and
   * HttpOnly is set on every cookie.
   */
  protected override def buildCookie(name: String, value: String, optMaxAge: Option[Long] = None): GravityCookie = {
    log.info(s"buildCookie $name $optMaxAge")
    val buffer = mutable.ListBuffer[String]()

    if (CookieSameSite.nonEmpty) {
      buffer.append(s"SameSite=$CookieSameSite")
    }

    if (CookieExtensions.nonEmpty) {
      buffer.append(CookieExtensions)
    }

    val extension =
      if (buffer.isEmpty) None else Some(buffer.mkString("; "))

    GravityCookie(
      name = name,
      value = value,
      maxAge = optMaxAge,
      path = Some("/"),
      secure = CookieSecure,
      httpOnly = true,
      extension = extension
    )
  }

  /**
   * An undecodable cookie answers BadRequest without calling fn; a decodable cookie whose session
   * is unknown calls fn with None.
   */
  protected def decodeCookie(cookie: Cookie)(fn: Option[UserInfo] => Handler): Handler = request =>
    SessionDataDecoder(cookie.value) match {
      case Right(sd) =>
        for {
          optUser  <- sessionManager.getSession(SessionId(sd.uuid))
          response <- fn(optUser.map(user => UserInfo(user.asJson)))(request)
        } yield response
      case Left(ex) =>
        log.error(s"Cannot decodeCookie ${cookie.value}: $ex")
        Gravity.BadRequestResponseT
    }

  /**
   * Unlike the handler variant, both an undecodable cookie and an unknown session fail the Task.
   */
  protected def decodeCookie(cookie: Cookie): Task[UserInfo] =
    SessionDataDecoder(cookie.value) match {
      case Right(sd) =>
        sessionManager.getSession(SessionId(sd.uuid)).map {
          case Some(user) => UserInfo(user.asJson)
          case None       => throw new RuntimeException(s"No session ${sd.uuid}")
        }
      case Left(ex) =>
        Task.raiseError(ex)
    }

  /**
   * An undecodable cookie is only warned about, so logout still completes for the caller.
   */
  protected def logoutSession(cookieValue: String): Task[Unit] = {
    SessionDataDecoder(cookieValue) match {
      case Right(sd) =>
        doLogoutSession(sd)
      case Left(ex) =>
        log.warn(s"Can't update session expireAt on logout: $ex")
        Task.unit
    }
  }

  /**
   * The user is read before the session is logged out so the audits can name the user; with no
   * session found both audits are skipped but logout is still called.
   */
  protected def doLogoutSession(sd: CustomOAuth2Client.SessionData): Task[Unit] = {
    val id = SessionId(sd.uuid)
    for {
      optUser <- sessionManager.getSession(id)
      _       <- optUser.map(user => auditDeleteSession(user, id)).getOrElse(Task.unit)
      _       <- optUser.map(auditLogout).getOrElse(Task.unit)
      _       <- sessionManager.logout(id)
    } yield ()
  }

  protected def auditLogout(user: User): Task[Unit] = Task {
    val tuples = Array(
      ("roles", Json.fromValues(user.roles.toList.map(_.name).sorted.map(Json.fromString)))
    )
    val info = Json.obj(tuples: _*)
    // Logout is audited under auditComponent with id "sso-client", while session create/delete use
    // auditSessionComponent and the session id.
    val action = AuditAPI.Success("sso-client", "Logout", Some(info.noSpaces))
    auditAppender.append(AuditMessage(user.name, auditComponent, action))
  }

  /**
   * Only paths ending in ".html" (any case) are sent to the login redirect, with the original URI
   * stored for the return trip; other requests get 401, so API calls never receive a login page.
   */
  protected override def getAuth(scope: Scope, reason: String): Handler = request => {
    log.info(s"getAuth($scope,$reason)")
    val originalUri = request.path
    if (originalUri.toString.toUpperCase.endsWith(".HTML")) {
      // this fixes the URI path when running behind a proxy
      val proxyFixed = combineQuery(combineUrl(projectConfig.WebURL, originalUri.toString), request.queryString.drop(1))
      log.info(s"Storing original URI: $proxyFixed")
      clientHandler.getRedirectURIT(service, "code", scope, OriginalUri(proxyFixed)).map { uri =>
        log.info(s"getAuth redirecting to $uri")
        GravityResponse(Status.TemporaryRedirect, Headers(Header.Location(uri)))
      }.onErrorRecover { case x =>
        log.error(s"Error in getAuth: $x", x)
        val response = GravityResponse.text("Internal error in getAuth")
        response.copy(status = Status(500))
      }
    } else {
      // only HTML pages are redirected to the login
      log.debug(s"Refusing call to $originalUri")
      Task {
        GravityResponse(status = Status.Unauthorized)
      }
    }
  }

  private def encodeB64(s: String): String =
    encoder.encodeToString(s.getBytes("UTF-8"))

  /**
   * Joins with exactly one slash when each side has at most one at the seam: "a/" and "/b" give
   * "a/b".
   */
  private def combineUrl(a: String, b: String): String =
    a.stripSuffix("/") + "/" + b.stripPrefix("/")

  /**
   * A blank query adds no "?".
   */
  private def combineQuery(a: String, q: String): String =
    if (q.trim.nonEmpty)
      a + "?" + q
    else
      a

}
