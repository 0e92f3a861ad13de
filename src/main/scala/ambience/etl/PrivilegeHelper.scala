package ambience.etl

import ambience.module.UserDB.User
import monix.eval.Task

import scala.annotation.targetName

/** The chain's user, if enabled and holding the privilege ("mod-users", ...); None otherwise. */
object PrivilegeHelper {
  def withPrivilege(cxt: Builder.Context, privilege: String): Task[Option[User]] =
    Task.now(Some(cxt.user).filter(u => u.enabled && u.privileges.contains(privilege)))

  extension (cxt: Builder.Context)
    @targetName("withPrivilegeOf")
    def withPrivilege(privilege: String): Task[Option[User]] = PrivilegeHelper.withPrivilege(cxt, privilege)
}
