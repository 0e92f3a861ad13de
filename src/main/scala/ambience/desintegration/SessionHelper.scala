/*
 * Looks up users and turns a user into a browser session cookie. The buildCookie(user) method
 * opens a session through the session manager, serialises the session id and user name as compact
 * JSON, Base64-encodes it and stores it under the configured cookie name. Cookie attributes and
 * services are read lazily, so configuration is resolved on first use rather than when the object
 * loads.
 */
package ambience
package desintegration

import ambience.arch._
import ambience.module._
import ambience.module.UserDB.User
import ambience.session.SessionManager
import ambience.sso.client._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.gravity.GravityCookie
import com.typesafe.config.Config
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

import java.util.Base64
import scala.util.chaining._

object SessionHelper extends LoggingHelper2 {

    lazy val config           = Elixir.get[Config]
    lazy val CookieName       = config.getString("elixir.sso.client.cookie-name")
    lazy val CookieSameSite   = config.getString("elixir.sso.client.cookie-same-site")
    lazy val CookieSecure     = config.getBoolean("elixir.sso.client.cookie-secure")
    lazy val CookieExtensions = config.getString("elixir.sso.client.cookie-extensions")

    lazy val TokenExpiry      = config.getDuration("ambience.modules.designer-integration.token-expiry").toMillis

    lazy val userDB           = Elixir.get[UserDB]
    lazy val sessionManager   = Elixir.get[SessionManager]

    lazy val encoder          = Base64.getEncoder
    lazy val decoder          = Base64.getDecoder

    /**
     * A missing user becomes a Left error naming the id, so callers get an error value instead of
     * an Option.
     */
    def getUserById(userId : String) : TELM[User] =
        userDB.getUserById(userId).map {
            case None    => Left(LogMessage.Error(s"User $userId not found"))
            case Some(x) => Right(x)
        }

    def buildCookie(user : User) : Task[GravityCookie] = {
        val requestInfo = ClientModel.RequestInfo(None, "<via designer-integration>")
        sessionManager.createSession(requestInfo, user).map { sessionId =>
            val data = CustomOAuth2Client.SessionData(sessionId.value, user.name)
            val cookieValue = data.asJson.noSpaces
            log.info("Cookie created")
            // No max age is passed here, so the cookie carries none.
            buildCookie(CookieName, encodeB64(cookieValue))
        }
    }

    protected def buildCookie
        (name : String, value : String, optMaxAge : Option[Long] = None)
        : GravityCookie =
    {
        log.info(s"buildCookie $name $optMaxAge")

        // With SameSite "Lax" and empty extensions this yields Some("SameSite=Lax"); with both
        // empty it yields None; with both set they are joined by "; ".
        val extension =
            collection.mutable.ListBuffer[String]()
            .tap { e =>
                if (CookieSameSite.nonEmpty) e.append(s"SameSite=$CookieSameSite")
                if (CookieExtensions.nonEmpty) e.append(CookieExtensions)
            }.pipe {
                case x if x.isEmpty => None
                case x              => Some(x.mkString("; "))
            }

        // Every cookie built here is httpOnly with path "/", so it covers the whole site.
        GravityCookie(
            name      = name,
            value     = value,
            maxAge    = optMaxAge,
            path      = Some("/"),
            secure    = CookieSecure,
            httpOnly  = true,
            extension = extension
        )
    }

    /**
     * Standard padded Base64 of the UTF-8 bytes, e.g. "ab" gives "YWI=".
     */
    def encodeB64(s : String) : String =
        new String(encoder.encode(s.getBytes("UTF-8")), "UTF-8")

}
