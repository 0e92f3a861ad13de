/*
 * Wraps handlers so that only users holding at least one moderation privilege reach them.
 */
package ambience
package users

import module.RouteHelper._
import module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._

object CommonLogic extends LoggingHelper2 {
  /**
   * Any one of the three privileges is enough; without one, fn is never called, and the request is
   * logged and answered as forbidden.
   */
  def accessibleUser(fn: User => Handler): Handler = withUser { user =>
    if (user.privileges.contains("mod-users") ||
      user.privileges.contains("mod-roles") ||
      user.privileges.contains("mod-privileges"))
      fn(user)
    else {
      log.info(s"User ${ user.name } does not have privilege mod-users, mod-roles or mod-privileges")
      ForbiddenHandler
    }
  }
}
