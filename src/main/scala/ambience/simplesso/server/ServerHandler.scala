/*
 * Serves a single-sign-on server's endpoints: browser code requests and logins, code-for-token
 * exchange (plain and OIDC), the resource owner password grant, user info lookup and logout. State
 * passes between requests only through serverState. loginForm stores the pending code request
 * under the browser cookie plus a random value. A successful login stores user info under the
 * cookie. sendCode maps a fresh code to that cookie. A token exchange follows code → cookie → user
 * info, binds the user info to a new access token and drops the code entry. The user info request
 * then reads user info back by access token, and logout deletes the cookie's user info. Audit
 * messages are sent only when an audit appender could be looked up.
 */
package ambience.simplesso.server

import java.util.UUID

import scala.util.{Failure, Success, Try}
import scala.util.matching.Regex

import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.execution.Scheduler
import org.owasp.encoder.Encode

import ambience.module.{UserDB => AmbUserDB}
import ambience.simplesso.SimpleSSOModule
import ambience.simplesso.oidc.{IdToken, OIDC}
import ambience.simplesso.server.{ServerModel => M}
import ambience.simplesso.server.SSOStandardRoute.DelayFailedLogin
import com.alvator.api.AuditAPI
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.Gravity._
import com.alvator.webserver.I18N.Language

/**
 * circe's generic auto derivation turns these case classes into the JSON bodies of responses, so
 * their field names are the JSON keys clients read.
 */
object ServerHandler {
  /**
   * Reply to the resource owner password grant; buildResourceOwnerInfo fills both name and
   * preferred_username from the username.
   */
  final case class ResourceOwnerInfo  (access_token        : String, sub:   String,
                                       name                : String, email: String,
                                       preferred_username  : String, groups: List[String])

  /**
   * Reply to a user info request; elxsso_changePassword carries the user's changePassword flag.
   */
  final case class WebUserInfo        (sub                  : String, name:  String,
                                       email               : String, preferred_username: String,
                                       elxsso_changePassword  : Boolean, groups: List[String])

  /**
   * Reply to the plain token exchange; it carries no email or groups.
   */
  final case class AccessTokenInfo    (access_token        : String, sub: String,
                                       name                : String, preferred_username: String)
}

import ServerHandler._

class ServerHandler(module:   SimpleSSOModule, sconfig:  M.ServerConfig,
                    userdb:    UserDB,         clientdb: ClientDB,
                    val serverState: SSOServerState) extends LoggingHelper2 {

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Read on first use; when false, getGroupsT returns an empty list without querying the user
   * database.
   */
  lazy val GroupsEnabled: Boolean = module.config.getBoolean("ambience.simple-sso.groups.enabled")

  lazy val loginForm = new LoginForm(module)

  lazy val auditComponent: AuditAPI.Component  = buildAuditComponent()

  /**
   * Being lazy, the lookup and its warning happen once; a failed lookup is kept as a Failure,
   * which makes audit do nothing for the life of this handler.
   */
  lazy val auditAppender: Try[AuditAPI.AuditAppender] = Try {
                                                         Elixir.get[AuditAPI.AuditAppender]
                                                      } match {
    case s@Success(aa) => s
    case f@Failure(ex) => log.warn("No Audit appender available")
                          f
  }

  /**
   * A missing, blank or unparsable setting all give None, and ensureValidReturnUri then rejects
   * every logout return URI.
   */
  lazy val SimpleServerLogoutRet: Option[Regex] =
    Try(module.config.getString("simple-server.logout-return-regex")).toOption match {
      case None                      => None
      case Some(s) if s.trim.isEmpty => None
      case Some(s) => Try(new Regex(s)) match {
        case Success(r)  => log.info("Using logout-return-regex: " + s)
                            Some(r)
        case Failure(ex) => log.error("Cannot parse logout-return-regex " + s + ": " + ex)
                            None
      }
  }

  /**
   * A token counts as valid while serverState holds user info for it; no session age is checked,
   * unlike isValid for cookies.
   */
  def isValidAccessToken(tok: M.AccessToken): Task[Boolean] = serverState.getUserInfo(tok).map(_.isDefined)

  /**
   * The client and its redirect_uri are checked first. A browser with a live session gets a code
   * at once, without seeing the login form again.
   */
  def handle(r: M.CodeRequest): Task[GravityResponse] = codeRequestToClient(r) flatMap {
    case Right(client) => isValid(r.cookie) flatMap {
      case true  => sendCode(r)
      case false => loginForm(r, client, false)
    }
    case Left(msg)     => tBadRequest(r.language, msg)
  }

  /**
   * The random value posted with the form must pair with the cookie exactly as loginForm stored
   * it; any other pair finds no code request.
   */
  def handle(r: M.LoginRequest): Task[GravityResponse] = {
    val key = M.CookieRnd(r.cookie, r.rnd)

    for {
      optCR <- serverState.getCodeRequest(key)
      reply <- optCR match {
                 case None     => tBadRequest(r.language, "Cookie mismatch, please retry")
                 case Some(cr) => handle(r, key, cr)
               }
    } yield reply
  }

  /**
   * The stored code request is deleted before credentials are checked, so each form's random value
   * can be used only once. After a failure, loginForm stores the request again under a new random
   * value.
   */
  def handle(r: M.LoginRequest, key: M.CookieRnd, cr: M.CodeRequest): Task[GravityResponse] = {
    for {
      _     <- serverState.deleteCodeRequest(key)
      ou    <- loginRequestToUser(cr, r)
      reply <- addLoginToLogs(r, cr, ou)
    } yield reply
  }

  /**
   * On success the session starts with the current time, the login is audited, and a code is sent
   * back to the client.
   */
  private def addLoginToLogs(r: M.LoginRequest, cr: M.CodeRequest, 
                             ou: Option[M.UserRecord]): Task[GravityResponse] = ou match {
    case Some(user) =>
        for {
            _     <- serverState.setUserInfo(r.cookie, M.UserInfo(user.sub, user.username, user.email,
                                                         user.changePassword, M.When(System.currentTimeMillis)))
            reply <- {
                        audit(user.username.value,
                              AuditAPI.Success("sso", "Login",
                                               Some(r.cookie.name + "=" + r.cookie.value),
                                               Map("sub" -> user.sub.value)))
                        sendCode(cr)
                    }
        } yield reply

    // The failure audit runs when this method is called, not when the returned Task runs.
    case None =>
        audit(r.username.value,
              AuditAPI.Failure("sso", "Login", Some("Invalid credentials")))
        // failed logins are answered only after a delay
        codeRequestToClient(cr).flatMap {
            case Right(client) => loginForm(cr, client, true)
            case Left(msg)     => Task(badRequest(cr.language, msg))
        }.delayExecution(DelayFailedLogin)
  }

  /**
   * The client is found by id and its secret compared with equality. The code then resolves to a
   * cookie and the cookie to user info; a miss at either step gives "Bad code".
   */
  def handle(r: M.TokenRequest): Task[GravityResponse] = {
    val tResponse = for {  
        optClient <- Task.deferFuture(clientdb.get(r.clientId))
        tResponse <- optClient match {
            case Some(clientRecord) if clientRecord.clientSecret == r.clientSecret => {
                val tOptUserInfo =
                    for {
                        optCookie <- serverState.getCookie(r.code)

                        optUserInfo: Option[M.UserInfo] <- optCookie match {
                            case Some(c) => serverState.getUserInfo(c)
                            case None    => Task.now(None: Option[M.UserInfo])
                        }
                    }   yield optUserInfo

                for {
                    optUserInfo: Option[M.UserInfo] <- tOptUserInfo
                    rStatus <- optUserInfo match {
                        case Some(ui)   => for {
                                ati  <- handleTokenRequest(r.code, ui)
                                json = ati.asJson.noSpaces
                                ret  <- sendJson(Status.OK, json)
                           } yield ret
                        case None       => sendJson(Status.BadRequest, """{"error": "Bad code"} """)
                    }

                } yield rStatus
            }

            case Some(_) => sendJson(Status.BadRequest, """{"error": "Bad client"} """)
            case None    => sendJson(Status.BadRequest, """{"error": "Bad client_id"} """)
        }
    } yield tResponse

    tResponse
  }

  /**
   * The access token shares the same UserInfo as the cookie session. Deleting the code's cookie
   * entry means the same code cannot be exchanged twice, while the browser session under the
   * cookie is kept.
   */
  def handleTokenRequest(code: M.Code, ui: M.UserInfo): Task[AccessTokenInfo] = {
    for {
      tok <- Task(M.AccessToken(M.Token(genRnd.value)))
      _   <- serverState.setUserInfo(tok, ui)
      _   <- serverState.deleteCookie(code)
      at  <- Task(buildAccessTokenInfo(tok, ui))
    } yield at
  }

  /**
   * The OIDC exchange resolves the code the same way as handle(TokenRequest). It then adds the
   * user's groups and answers with an id token response built for the calling client.
   */
  def handleOIDC(r: M.OIDCTokenRequest): Task[GravityResponse] = {
    val tResponse = for {  
      optClient <- Task.deferFuture(clientdb.get(r.clientInfo.id))
      rep <- optClient match {
        case Some(clientRecord) if clientRecord.clientSecret.contains(r.clientInfo.secret) => {
            val tOptUserInfo =
                for {
                    optCookie <- serverState.getCookie(r.code)

                    optUserInfo: Option[M.UserInfo] <- optCookie match {
                        case Some(c) => serverState.getUserInfo(c)
                        case None    => Task.now(None: Option[M.UserInfo])
                    }
                }   yield optUserInfo

            for {
                optUserInfo: Option[M.UserInfo] <- tOptUserInfo
                ret <- optUserInfo match {
                        case Some(ui)    =>
                            for {
                                _      <- Task(log.info("handleOIDC for " + ui))
                                tok    <- Task(M.AccessToken(M.Token(genRnd.value)))
                                _      <- serverState.setUserInfo(tok, ui)
                                _      <- serverState.deleteCookie(r.code)
                                groups <- getGroupsT(ui.username.value)
                                reply  <- sendJson(Status.OK,
                                                 buildIdTokenResponse(buildIdTokenInfo(r.clientInfo, tok, ui, groups)))

                            } yield reply

                        case None       =>
                            sendJson(Status.BadRequest, """{"error": "Bad code"} """)
                     }

            } yield ret
        }

        case Some(_) => sendJson(Status.BadRequest, """{"error": "Bad client"} """)
        case None    => sendJson(Status.BadRequest, """{"error": "Bad client_id"} """)
      }

    } yield rep

    tResponse
  }

  /**
   * expires_in comes from OIDC.ExpiresSecs, scope is always "openid", and id_token is the
   * IdToken's string form.
   */
  def buildIdTokenResponse(token: IdToken): String = {
    log.info("Building id token response")
    Json.obj(
      "access_token" -> Json.fromString(token.access.token.value),
      "expires_in"   -> Json.fromLong(OIDC.ExpiresSecs),
      "id_token"     -> Json.fromString(token.toString),
      "scope"        -> Json.fromString("openid"),
      "token_type"   -> Json.fromString("Bearer")
    ).noSpaces
  }

  /**
   * The password grant never touches the cookie or code maps. It checks username, password and
   * TOTP directly and binds the result to a new access token.
   */
  def handle(r: M.ResourceOwnerPasswordRequest): Task[GravityResponse] = {

    Task.now {
      log.info("ResourceOwnerPasswordRequest for " + r.username + " from client " + r.clientId)
    }

    val tResponse = for {
        optClient <- Task.deferFuture(clientdb.get(r.clientId))
        tResponse <-  optClient match {
            // The task is defined only inside this branch, so the user database is queried only
            // for a client whose secret matched.
            case Some(clientRecord) if clientRecord.clientSecret == r.clientSecret => {
                def task: Task[GravityResponse] = for {
                    optUser     <- userdb.matches(r.username, r.password, r.totp)

                    tWebResourceOwnerInfo <- optUser match {
                        case Some(user) => for {
                                _ <- Task(log.info("ResourceOwnerPasswordRequest for " + r.username + " approved"))
                                _ <- Task(audit(user.username.value,
                                AuditAPI.Success("sso", "Login",
                                                 Some("ResourceOwnerPassword"),
                                                 Map("sub" -> user.sub.value))))
                                // The new UserInfo takes the current time as its session start,
                                // the same as a browser login.
                                ui   <- Task(M.UserInfo(user.sub, user.username, user.email, user.changePassword,
                                                        M.When(System.currentTimeMillis)))
                                tok  <- Task(M.AccessToken(M.Token(genRnd.value)))
                                _    <- serverState.setUserInfo(tok, ui)
                                info <- buildResourceOwnerInfo(tok, ui)
                                rep  <- sendJson(Status.OK, info.asJson.noSpaces)

                            } yield rep

                        // A failed grant is audited under the username that was attempted, since
                        // no user record exists.
                        case None       => for {
                            _   <- Task(audit(r.username.value,
                                    AuditAPI.Failure("sso", "Login",
                                                      Some("ResourceOwnerPassword"),
                                                      Map("user" -> r.username.value))))
                            ret <- sendJson(Status.BadRequest, """{"error": "Bad user"} """)
                        } yield ret
                    }
                } yield tWebResourceOwnerInfo

                task
            }

            case Some(_) => sendJson(Status.BadRequest, """{"error": "Bad client"} """)
            case None    => sendJson(Status.BadRequest, """{"error": "Bad client_id"} """)
        }
    } yield tResponse

    tResponse
  }

  /**
   * Both name and preferred_username are set to the username.
   */
  def buildAccessTokenInfo      (tok:    M.AccessToken, ui: M.UserInfo): AccessTokenInfo =
    AccessTokenInfo             (tok.token.value, ui.sub.value, ui.username.value, ui.username.value)

  def buildIdTokenInfo          (clientInfo: M.ClientInfo,
                                 tok:    M.AccessToken, ui: M.UserInfo, groups: List[String]): IdToken =
    IdToken.build               (clientInfo, tok, ui, groups)

  /**
   * Groups are looked up anew on each call, so role changes show up in the next response.
   */
  def buildResourceOwnerInfo        (tok:    M.AccessToken, ui: M.UserInfo): Task[ResourceOwnerInfo] = for {
      gs <- getGroupsT(ui.username.value)
  } yield ResourceOwnerInfo     (tok.token.value, ui.sub.value, ui.username.value, ui.email.value, ui.username.value, gs)

  def getUserInfo               (at:     M.AccessToken): Task[Option[M.UserInfo]] = serverState.getUserInfo(at)

  def handle(r: M.UserInfoRequest): Task[GravityResponse] = {
    for {
      optUserInfo <- getUserInfo(r.at)
      reply       <- handle(r, optUserInfo)
    } yield reply
  }

  /**
   * No age check on ui.when happens here; the reply depends only on whether serverState still
   * holds the token.
   */
  private def handle(r: M.UserInfoRequest, optUserInfo: Option[M.UserInfo]): Task[GravityResponse] = optUserInfo match {
    case Some(ui) => for {
             info <- buildWebUserInfo(ui)
             json =  info.asJson.noSpaces
             _    <- Task(log.info("handleUserInfoRequest returns " + limitLength(json)))
             ret  <- sendJson(Status.OK, json)
        } yield ret
    case None     => sendJson(Status.BadRequest, """{"error": "User not found"} """)
  }

  /**
   * A 250-character string becomes its first 197 characters plus "...", which is 200 in total;
   * shorter strings pass unchanged.
   */
  def limitLength(str: String): String =
    if (str.length > 200)
        str.take(197) + "..."
    else str

  def buildWebUserInfo(ui:     M.UserInfo): Task[WebUserInfo] = for {
      gs   <- getGroupsT(ui.username.value)
  } yield WebUserInfo(ui.sub.value, ui.username.value, ui.email.value, ui.username.value, ui.changePassword, gs)

  /**
   * Groups come from the user database found through Elixir; an unknown user gets an empty list.
   */
  def getGroupsT(name: String): Task[List[String]] = if (GroupsEnabled) {
    Elixir.get[AmbUserDB].getUserByName(name) map {
      case None       => List()
      case Some(user) => extractGroups(user)
    }
  }
  else Task.now(Nil)

  /**
   * Only enabled roles count, and each is reported by name.
   */
  def extractGroups(user: ambience.module.UserDB.User): List[String] =
    user.roles.filter(_.enabled).map(_.name).toList

  /**
   * User info is read before it is deleted, so the audit can name the user; the delete runs
   * whether or not anything was found.
   */
  def handle(r: M.LogoutRequest): Task[GravityResponse] = {
    for {
      _           <- Task {log.info("SSO Logout: " + r)}
      optUserInfo <- serverState.getUserInfo(r.cookie)
      _           <- serverState.deleteUserInfo(r.cookie)
      _           <- addLogoutToLogs(r, optUserInfo)
      reply       <- buildLogoutReply(r)
    } yield reply
  }

  private def addLogoutToLogs(r: M.LogoutRequest, optUserInfo: Option[M.UserInfo]): Task[Unit] = Task {
    optUserInfo match {
      case Some(userInfo) =>
        log.info("SSO Logout: " + r + " " + userInfo.username)
        audit(userInfo.username.value,
              AuditAPI.Success("sso", "Logout", Some(r.cookie.name + "=" + r.cookie.value)))
      case None =>
        log.info("SSO Logout: " + r + " (cookie not found)")
    }
  }

  /**
   * A redirect (307) is sent only when a return URI was given, passes the configured regex and
   * makes a valid Location header; otherwise the logout form is shown.
   */
  private def buildLogoutReply(r: M.LogoutRequest): Task[GravityResponse] = Task {
    val redirect: List[Header] = r.ret.flatMap(ensureValidReturnUri).flatMap(uri => toLocation(uri.value)).toList

    if (redirect.nonEmpty) {
      GravityResponse(Status.TemporaryRedirect, Headers(redirect))
    }
    else
      logoutForm(r.language)
  }

  def audit(user: String, action: AuditAPI.Action): Unit = {
    auditAppender foreach {
      _ append AuditAPI.AuditMessage(user, auditComponent, action)
    }
  }

  protected def buildAuditComponent(): AuditAPI.Component = AuditAPI.Component("sso-server", "main")

  private def toLocation(s: String): Option[Header] = Try(Header.Location(s)).toOption

  // Without a configured logout-return-regex no return URI is accepted
  private def ensureValidReturnUri(uri: M.ReturnUri): Option[M.ReturnUri] = {
    // Regex.matches tests the whole URI rather than a substring, so the pattern must describe the
    // full URL.
    SimpleServerLogoutRet.map{ pattern =>
      if (pattern.matches(uri.value))
         Some(uri)
      else {
        log.warn("Invalid return URL: " + uri.value)
        None
      }
    }.getOrElse {
      log.warn("Return URL ignored, no logout-return-regex configured: " + uri.value)
      None
    }
  }

  private def codeRequestToClient(cr: M.CodeRequest): Task[Either[String, M.ClientRecord]] = for {
    optClient <- Task.deferFuture(clientdb.get(cr.clientId))
  } yield optClient match {
    case Some(client) if cr.redirectUri == client.redirectUri =>
                                          Right(client)
    case Some(client)                   => log.warn("Invalid client redirect_uri: " + cr.redirectUri +
                                                    " expected: " + client.redirectUri)
                                           Left("Invalid client redirect_uri")
    case None                           => log.warn("Invalid client_id " + cr.clientId)
                                           Left("Invalid client_id")
  }

  /**
   * Credentials are checked only within maxLoginDelay milliseconds of the code request's creation.
   * For example, with when = 1000 and a delay of 300000, logins are accepted up to time 301000. A
   * later login gives None and is treated like bad credentials.
   */
  private def loginRequestToUser(cr: M.CodeRequest, r: M.LoginRequest): Task[Option[M.UserRecord]] =
    if (cr.when.value + sconfig.maxLoginDelay >= System.currentTimeMillis)
      userdb.matches(r.username, r.password, r.totp)
    else Task.now(None)

  /**
   * Each form render gets a new random value, and the code request is stored under it with the
   * cookie. The cookie is sent again so the browser holds the value the stored key uses.
   */
  private def loginForm(r: M.CodeRequest, client: M.ClientRecord, alreadyFailed: Boolean): Task[GravityResponse] =
    for {
      rnd    <- Task(genRnd)
      _      <- serverState.setCodeRequest(M.CookieRnd(r.cookie, rnd), r)
      cookie <- Task(buildCookie(r.cookie.value))
      reply  <- loginForm.buildForm(r.language, client, rnd, alreadyFailed)
                         .map(reply => reply.withHeader(cookie))
    } yield reply

  private def logoutForm(language: Language): GravityResponse = LogoutForm.buildForm(language)

  /**
   * Secure is added only when the server runs on HTTPS. HttpOnly and SameSite=Strict are always
   * set.
   */
  private def buildCookie(value: String): Header = if (sconfig.isHttps)
      Header("Set-Cookie", sconfig.cookieName  + "=" + value + "; Secure; HttpOnly; SameSite=Strict")
    else
      Header("Set-Cookie", sconfig.cookieName  + "=" + value + "; HttpOnly; SameSite=Strict")

  def badRequest(language: Language, txt: String): GravityResponse = loginForm.buildError(language, txt)

  def tBadRequest(language: Language, txt: String): Task[GravityResponse] = Task.now(badRequest(language, txt))

  /**
   * Random UUID strings serve as form random values, codes and access tokens.
   */
  protected def genRnd: M.Rnd = M.Rnd(UUID.randomUUID.toString)

  /**
   * A session stays valid while its start time plus sessionLength has not passed. For example,
   * when = 10000 and sessionLength = 3600000 give a session valid through 3610000. An expired
   * entry is deleted, so the next check also fails.
   */
  protected def isValid(c: M.Cookie): Task[Boolean] = {
    for {
      optUserInfo <- serverState.getUserInfo(c)
      ok          <- optUserInfo match {
                       case None     => Task.now(false)
                       case Some(ui) => if (ui.when.value + sconfig.sessionLength >= System.currentTimeMillis)
                                           Task.now(true)
                                        else serverState.deleteUserInfo(c).map(_ => false)
                     }
    } yield ok
  }

  /**
   * Only the state parameter is URI-encoded; the code is a UUID string, which needs no encoding.
   * The code-to-cookie entry is written before the 302 redirect is built.
   */
  protected def sendCode(r: M.CodeRequest): Task[GravityResponse] = {
    val code = M.Code(genRnd.value)

    for {
      _        <- serverState.setCookie(code, r.cookie)
      redirect =  Header.Location(r.redirectUri.value + "?code=" + code.value + "&state=" + Encode.forUriComponent(r.state.value))
    } yield GravityResponse(Status.Found, Headers(List(redirect)))
  }

  /**
   * Every JSON reply is marked no-store, since bodies may carry tokens and user data.
   */
  protected def sendJson(status: Status, s: String): Task[GravityResponse] = {
    val headers = Headers(List(GravityResponse.Json, Header("Cache-Control", "no-store")))
    Task.now(GravityResponse(status, headers, DataBytes(s)))
  }

  /**
   * Sends the id token's string form as application/jwt, with caching disabled.
   */
  protected def sendJwt(status: Status, idt: IdToken): Task[GravityResponse] = {
    log.info("Sending JWT")
    val headers = Headers(List(Header.ContentType("application/jwt"), Header("Cache-Control", "no-store")))
    Task.now(GravityResponse(status, headers, DataBytes(idt.toString)))
  }
}
