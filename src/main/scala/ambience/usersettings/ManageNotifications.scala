/*
 * Serves one user's notification settings through two routes. One returns the stored config
 * encoded as JSON. The other decodes a POSTed JSON body and saves it for the same user.
 */
package ambience.usersettings

import ambience.api.NotificationsConfig1
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import ambience.notify.NotificationsHelper
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute}
import io.circe.syntax._

object ManageNotifications extends LoggingHelper2 {

  def routes(user: User): List[GravityRoute] =
    GravityRoute.path("notifications-config", notificationsConfig(user)) ::
    GravityRoute.pathOnly(Gravity.POST, "change-notifications", changeNotifications(user)) ::
    Nil

  def notificationsConfig(user: User): Handler = { request =>
    import io.circe.generic.auto._
    // The stored settings are mapped straight into a JSON response, and the request itself is
    // never read.
    for (nc <- NotificationsHelper.getNotifications(user)) yield
      GravityResponse.json(nc.asJson)
  }

  def changeNotifications(user: User): Handler =
    GravityHelper.withJsonBody { json =>
      request => {
        import io.circe.generic.auto._

        // A body that fails to decode is logged with its raw JSON and answered with a bad request,
        // so nothing is saved.
        json.as[NotificationsConfig1] match {
          case Right(nc) => NotificationsHelper.saveNotifications(user, nc).as(Gravity.OkResponse)
          case Left(err) =>
            log.warn(s"Can't parse change notification: $json: $err")
            Gravity.BadRequestResponseT
        }
      }
    }

}
