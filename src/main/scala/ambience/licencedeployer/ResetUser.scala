/*
 * Clears a user's privileges only when the user count is one, yielding whether the reset happened.
 */
package ambience.licencedeployer

import ambience.module.UserDB
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global

object ResetUser extends LoggingHelper2 {

  lazy val userDB: UserDB = Elixir.get[UserDB]

  // Privileges are only reset when this is the only user in the database.
  def apply(user: User): Task[Boolean] = {
    for {
      count <- userDB.getUserCount()
      // A count of 0 or 2 both pass false, so nothing is written.
      reset <- resetUser(user, count == 1L)
    } yield reset
  }

  def resetUser(user: User, isReset: Boolean): Task[Boolean] = {

    if (isReset) {
      // Writing an empty set removes every privilege, and a failed write fails the Task instead of
      // yielding false.
      userDB.setUserPrivileges(user.id, Set.empty).map(_ => {
        log.info(s"User ${user.name} privilege reset.")
        true
      })
    } else {
      log.info(s"User ${user.name} not reset ")
      Task.now(false)
    }
  }

}
