/*
 * Authenticates every request as one fixed user named in the project config. On first use it sets
 * that user's email from the config and looks the user up through UserDB.filterEnabled. The
 * memoized result then serves approveWithUser, ifAuthenticated and optAuthenticated. Activity
 * bumps report an expiry of Long.MaxValue, and logout just redirects with a 302.
 */
package ambience
package module

import io.circe.generic.auto._, io.circe.syntax._

import monix.eval.Task
import monix.execution.Scheduler

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity, Gravity._
import com.alvator.gravity.GravityResponse

import frame.ActivityResponse
import UserDB.User

class AutoAuth2Client(projectConfig: ProjectConfig, userDB: UserDB, 
    mongoDB: com.alvator.mongodb.MongoDB)
    extends CustomOAuth2Client with LoggingHelper2 {

  /**
   * Memoized: the email update and user lookup run until they first succeed, and every later
   * request reuses that result, even None.
   */
  lazy val tOptUser: Task[Option[User]] = {
    for {
      _      <- userDB.setUserEmail(projectConfig.AutoLoginUser, 
                                    projectConfig.AutoLoginEmail)
      reply  <- UserDB.filterEnabled(userDB.getUserByName(projectConfig.AutoLoginUser))
    } yield reply
  }.memoizeOnSuccess

  implicit val scheduler: Scheduler = Scheduler.global

  def endpoint  = NotFoundHandler

  // The auto-login session never expires
  val ForeverActiveHandler: Handler = { request => { 
      Task.now { GravityResponse.json {
          // The upcast makes circe use the ActivityResponse encoder rather than the subclass's, so
          // the JSON has the same shape BumpActivityLogic produces from its
          // Task[ActivityResponse].
          ActivityResponse.SetExpiryResponse(Long.MaxValue).asInstanceOf[ActivityResponse].asJson
  }}}}

  def bumpActivity = ForeverActiveHandler

  def logout(redirectTo: String, otherCookies: List[String]): Handler = { request =>
    val headers = Headers(Header.Location(redirectTo))
    log.debug("Local Logout")
    Task(GravityResponse(Status(302), headers))
  }

  def approveWithUser(innerRoute: User => Handler): Handler = { request =>
    tOptUser flatMap {
      case Some(user) => innerRoute(user)(request)
      // x can only be None here, since Some is matched above; it is logged and the request gets
      // BadRequestResponseT.
      case x          => log.error("approveWithUser: " + x) 
                         BadRequestResponseT
  }}

  def ifAuthenticated(innerRoute: User => Handler): Handler = 
    approveWithUser(innerRoute)

  /**
   * Unlike approveWithUser, a None user reaches innerRoute instead of failing the request.
   */
  def optAuthenticated(innerRoute: Option[User] => Handler): Handler =
    { request => tOptUser flatMap { optUser => innerRoute(optUser)(request) } }
}
