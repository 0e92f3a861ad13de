/*
 * Provides two HTTP handlers. One returns the request's Accept-Language choice as plain text. The
 * other decodes a JSON body into a cookie name, value and optional max age, and replies with a
 * Set-Cookie header. Undecodable bodies are logged and answered with a bad request.
 */
package ambience.module

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler}
import com.alvator.gravity.{GravityCookie, GravityRequest, GravityResponse}
import com.alvator.webserver.I18N.getAcceptLanguage
import monix.eval.Task

import ambience.gravity.GravityHelper.withJsonBody
import ambience.sso.client.OAuth2CookieClient

object CoreSetCookieSupport extends LoggingHelper2 {
  import io.circe.generic.auto._

  lazy val config = OAuth2CookieClient.config

  /**
   * Lazy, so the cookie-secure setting is read when the first cookie is built, not when the object
   * loads.
   */
  lazy val CookieSecure = config.getBoolean("cookie-secure")

  final case class SetCookieRequest(name: String, value: String, maxAge: Option[Long])

  def getI18nChoice: Handler =
    (request: GravityRequest) => Task.now(GravityResponse.text(getAcceptLanguage(request).value))

  def handler: Handler =
    withJsonBody { json =>
      _ => {
        json.as[SetCookieRequest] match {
          case Right(scr) =>
            // The client picks the name, value and lifetime; the secure flag and Strict SameSite
            // are fixed here.
            val cookie =
              GravityCookie(
                name     = scr.name,
                value    = scr.value,
                maxAge   = scr.maxAge,
                secure   = CookieSecure,
                sameSite = Some(s"SameSite=Strict")
              )
            Task.now(GravityResponse().withHeader(cookie.asSetCookieHeader))

          // This also covers valid JSON with missing fields or fields of the wrong type.
          case Left(err) =>
            log.warn(s"setCookie error: $err")
            BadRequestResponseT
        }
      }
    }
}
