/*
 * Runs a block as a given user, building credentials from the user's id, name and enabled roles,
 * then setting those credentials and the current user for the block.
 */
package ambience.etl.chore

import ambience.module.CurrentUser
import ambience.module.UserDB.User
import com.alvator.arch.Credentials
import com.alvator.arch.Credentials.*
import com.alvator.arch.Token
import com.alvator.arch.security.Authentication

object AuthWrapper:

  private val isAdmin: IsAdmin = IsAdmin(false)
  private val isAnon: IsAnon = IsAnon(false)
  private val changePassword: ChangePassword = ChangePassword(false)

  def withUser[T](user: User)(fn: => T): T =
    val token = Token(user.id)
    // Disabled roles are dropped, and the admin, anonymous and password-change flags are always
    // false.
    val creds = Credentials(
      token,
      user.name,
      user.roles.filter(_.enabled).map(_.name),
      isAdmin,
      isAnon,
      changePassword
    )
    Authentication.withCredentials(creds):
      CurrentUser.withUser(user)(fn)
