/*
 * Answers, as a JSON boolean, whether a user needs a TOTP code, but only once the request's cookie
 * and rnd match a pending code request and the password checks out. apply gates on a config flag
 * and the cookie. proceed then reads the three parameters, builds the CookieRnd key and chains
 * three Option steps. The first None skips the remaining steps and yields false. validatePassword
 * rejects disabled users, lookup errors and blank passwords.
 */
package ambience.simplesso.server

import ambience.gravity.GravityHelper
import ambience.simplesso.identity.{SSOLoginHandler, UserPassword}
import ambience.simplesso.server.SSOStandardRoute.coerceCase
import ambience.simplesso.server.ServerModel._
import ambience.simplesso.twofa.SecretHandler
import cats.data.OptionT
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.identity.UserManagement
import io.circe.Json
import monix.eval.Task

/** Route that checks if 2FA is required for the specified user.
  *
  * Takes the parameters username, password and rnd. The cookie corresponding to cookie-name must be included in the
  * request.
  */
object Check2FA extends LoggingHelper2 {
  lazy val config    = Elixir.get[com.typesafe.config.Config]
  lazy val ssoConfig = config.getConfig("elixir.sso.server")
  lazy val cookieName: String = ssoConfig.getString("cookie-name")

  def apply(serverHandler: ServerHandler)(request: GravityRequest): Task[GravityResponse] = {
    // A disabled flag returns Forbidden before any cookie is read, and a missing cookie returns
    // BadRequest.
    if (SSOStandardRoute.Allow2FACheck) request.cookies.get(cookieName) match {
      case Some(cookie) => proceed(serverHandler, Cookie(cookie.name, cookie.value))(request)
      case None         => log.warn("Missing cookie"); BadRequestResponseT
    } else {
      log.warn("Call to Check2FA disabled by config")
      Task.now(ForbiddenResponse)
    }
  }

  def proceed(serverHandler: ServerHandler, cookie: Cookie): Handler =
    GravityHelper.parameters("username", "password", "rnd") { (username, password, rnd) => _ =>
      val user   = coerceCase(Username(username))
      val pass   = Password(password)
      val random = Rnd(rnd)
      val key    = CookieRnd(cookie, random)

      // The order matters: the password is checked and TOTP is looked up only if a code request
      // exists for this cookie and rnd.
      val optNeededT = (for {
        _      <- OptionT(serverHandler.serverState.getCodeRequest(key))
        _      <- OptionT(validatePassword(user, pass))
        // Wrapping in Some lets a false answer pass through as a result, not as a failed step.
        needed <- OptionT(SecretHandler.requiresTotp(user).map(Some(_)))
      } yield needed).value

      optNeededT.map(opt => GravityResponse.json(Json.fromBoolean(opt getOrElse false)))
    }

  def validatePassword(username: Username, pass: Password): Task[Option[Unit]] = {
    lazy val ssoIdentity = Elixir.get[SSOLoginHandler]

    ssoIdentity.users.getUserPassword(username.value) map {
      case Right(user) if user.enabled && isValidPassword(user, pass) => Some(())
      case _                                                          => None
    }
  }

  private def isValidPassword(user: UserPassword, password: Password): Boolean =
    // Whitespace-only passwords fail without calling validate, which receives the user id in hex
    // plus the stored password.
    if (password.value.trim.isEmpty) false
    else UserManagement.validate(user.id.getValue.toHexString, password.value, user.password)

}
