/*
 * Builds session credentials from a stored user, carrying over only its id, name and privileges.
 */
package ambience.scheduler

import com.alvator.arch.Credentials._
import com.alvator.arch._

import ambience.module.UserDB.User

object Helpers {

  def credentials(ui: User): Credentials =
    // The admin, anonymous and password-change flags are always false here, whatever the user
    // record holds.
    Credentials(
      Token(ui.id),
      ui.name,
      ui.privileges,
      IsAdmin(false),
      IsAnon(false),
      ChangePassword(false))

}
