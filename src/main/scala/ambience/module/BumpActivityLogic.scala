/*
 * Answers an activity ping by reading the session cookie, decoding it to SessionData, logging the
 * user and extending the session through SessionManager. The ActivityResponse is rendered as JSON,
 * and a missing or undecodable cookie yields NoCookieResponse rather than an error.
 */
package ambience
package module

import io.circe.syntax._
import io.circe.generic.auto._

import monix.eval.Task

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityCookie, GravityRequest, GravityResponse}

import session.SessionManager, SessionManager.SessionId, frame.ActivityResponse
import CustomOAuth2Client.SessionData

class BumpActivityLogic(sessionManager: SessionManager, cookieName: String) 
    extends LoggingHelper2 {

  def apply(request: GravityRequest): Task[GravityResponse] = 
    run(request) map { r => { GravityResponse.json(r.asJson) } }

  def run(request: GravityRequest): Task[ActivityResponse] = request.cookies.get(cookieName) match {
    case Some(gc: GravityCookie) => SessionDataDecoder(gc.value) match {
      case Right(sd: SessionData) => for {
        _     <- AccessLogging.logUser(request, sd.name)
        reply <- sessionManager.bumpSession(SessionId(sd.uuid))
        // A positive reply from bumpSession becomes the new expiry; zero or less, e.g. 0, gives
        // AlreadyExpiredResponse.
        ret   = if (reply > 0) ActivityResponse.SetExpiryResponse(reply) 
                else ActivityResponse.AlreadyExpiredResponse
      } yield ret
      case Left(err) => 
        log.warn("Can't decode cookie " + cookieName + ": " + err)
        // The ascription widens the Task to Task[ActivityResponse], matching the other branches.
        Task.now(ActivityResponse.NoCookieResponse: ActivityResponse)
    }
    case None      => Task.now(ActivityResponse.NoCookieResponse: ActivityResponse)
  }
}
