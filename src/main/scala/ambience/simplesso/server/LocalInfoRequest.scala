/*
 * Connects an in-process SSO client to the server handler and server state, so the client can
 * authenticate, exchange codes and resolve tokens. Password logins run through the handler and
 * return the response body as text. A code is resolved through its cookie to user info before a
 * token is issued. A token is checked for validity before its user info is rendered as JSON.
 */
package ambience.simplesso.server

import ambience.simplesso.server.ServerModel._
import ambience.sso.client.ClientModel
import ambience.sso.client.ClientModel.LocalInfoSupplier
import cats.data.EitherT
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.gravity.Gravity
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

class LocalInfoRequest(serverHandler: ServerHandler, serverState: SSOServerState) extends LocalInfoSupplier with LoggingHelper2 {
  def resourceAuthentication(clientId: String, clientSecret: Option[String], username: String, password: String, totp: String): Task[String] = {
    if(SSOStandardRoute.ResourceOwnerPasswordEnabled) {
      // The username goes through coerceCase, so it matches the case used by the standard route.
      val resourceOwnerPasswordRequest = ResourceOwnerPasswordRequest(ClientId(clientId), clientSecret.map(ClientSecret(_)),
        GrantType("password"), SSOStandardRoute.coerceCase(Username(username)), Password(password), Totp(totp))
      serverHandler.handle(resourceOwnerPasswordRequest).flatMap { response =>
        // The whole body is read and decoded as UTF-8, and the caller receives that raw text.
        DataBytes.toFullT(response.body).map(full => new String(full.bytes, Gravity.UTF_8))
      }
    }
    else {
      log.warn(s"ResourceOwnerPassword protocol is disabled (request by $username)")
      // A disabled protocol yields a successful Task carrying an error JSON string, not a failed
      // Task.
      Task.now(Json.obj("error" -> Json.fromString(s"ResourceOwnerPassword protocol is disabled")).noSpaces)
    }
  }

  def getAccessToken(code: ClientModel.Code): Task[Either[String, ClientModel.Reply]] = {
    val scode = ServerModel.Code(code.value)
    val tOptUserInfo =
      for {
        optCookie <- serverState.getCookie(scode)
        // If there is no cookie for the code, the result is None, which later becomes a Left.
        optUserInfo <- optCookie.map(serverState.getUserInfo).getOrElse(Task.now(None))
      } yield optUserInfo
    tOptUserInfo.flatMap {
      case Some(ui) => serverHandler.handleTokenRequest(scode, ui).map {
        at => Right(ClientModel.Reply(None, at.access_token, None))
      }
      case None => Task.now(Left(s"Can't access user with code $code"))
    }
  }

  def lookup(token: ClientModel.AccessToken): Task[Either[String, Json]] = {
    val at = AccessToken(Token(token.token.value))
    serverHandler.isValidAccessToken(at).flatMap {
      case true => (for {
          // If no user info is found, EitherT stops with "UserInfo not found" and buildJson is
          // never run.
          ui <- EitherT(serverHandler.getUserInfo(at).map(_.toRight("UserInfo not found")))
          json <- EitherT(buildJson(ui))
        } yield json).value
      case false => Task.now(Left("Invalid access_token"))
    }
  }

  /**
   * This never returns Left; the Either only matches the shape that lookup expects.
   */
  def buildJson(ui: UserInfo): Task[Either[String, Json]] =
    serverHandler.buildWebUserInfo(ui).map {
      info => Right(info.asJson)
    }
}
