/*
 * Provides the HTTP routes that let a user list their own sessions and end the ones they choose.
 * The GET handler reads the peer IP header and fetches the user's current sessions from the
 * SessionManager obtained through Elixir. Each session becomes a UserSession, flagged when its
 * client IP matches the request's, and the list is returned as JSON. The POST handler decodes the
 * body as a list of session id strings and asks the SessionManager to end them, answering OK, or
 * BadRequest when decoding fails.
 */
package ambience.usersettings

import ambience.gravity.GravityHelper.withJsonBody
import ambience.module.UserDB.User
import ambience.session.SessionManager
import monix.eval._
import io.circe._
import io.circe.syntax._

import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute}

//=================================================================================================

object UserSessions extends LoggingHelper2 {

  //-----------------------------------------------------------------------------------------------

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.pathOnly(GET , "sessions/data", getUserSessions(user)),
    GravityRoute.pathOnly(POST, "sessions/end" , endUserSessions(user))
  )

  //-----------------------------------------------------------------------------------------------

  def getUserSessions(user: User): Handler = request => {
    // A missing header falls back to an empty string, which only matches a session whose client IP
    // is also empty.
    val currentIP = request.headers.get(ElxPeerIP).getOrElse("")
    getUserSessionsT(user, currentIP).map(all => GravityResponse.json(all.asJson))
  }

  //-----------------------------------------------------------------------------------------------

  def endUserSessions(user: User): Handler = withJsonBody(json => request =>
    json.as[List[String]] match {
      case Right(list) => endUserSessionsT(user, list).as(OkResponse)

      // Reached for a body that is not a JSON array or has a non-string element; the raw body and
      // decode error are logged with the user name.
      case Left (err ) =>
        log.warn(s"Can't parse end request from ${user.name}: ${json.noSpaces} $err")
        BadRequestResponseT("Can't parse request")
    }
    )

  //===============================================================================================
  // Tasks
  //-----------------------------------------------------------------------------------------------

  def getUserSessionsT(user: User, currentIP: String): Task[List[UserSession]] =
    Elixir
      .get[SessionManager]
      .getCurrentSessions(user)
      .map(_.map(toUserSession(currentIP)))

  //-----------------------------------------------------------------------------------------------

  def toUserSession(currentIP: String)(si: SessionManager.SessionInfo): UserSession =
    UserSession(si.id.value, si.created, si.expires, si.clientIP, si.clientIP == currentIP)

  //-----------------------------------------------------------------------------------------------

  def endUserSessionsT(user: User, list: List[String]): Task[Unit] =
    // Ids are wrapped as SessionId without checking them and passed on with the fixed text "user
    // request".
    Elixir
      .get[SessionManager]
      .endUserSessions(user, list.map(SessionManager.SessionId), "user request")

  //-----------------------------------------------------------------------------------------------

}
