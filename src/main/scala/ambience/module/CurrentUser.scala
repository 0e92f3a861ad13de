package ambience.module

import ambience.module.UserDB.User

import scala.annotation.targetName

/**
 * The user the current thread works for, set for the length of a block (not across later Task steps, and not
 * inherited by threads started meanwhile).
 */
object CurrentUser {

  private val current = new ThreadLocal[Option[User]] {
    override def initialValue(): Option[User] = None
  }

  def get: Option[User] = current.get

  def withUser[A](user: User)(body: => A): A = {
    val before = current.get
    current.set(Some(user))
    try body finally current.set(before)
  }

  /** The same, for a block written as a function: its result, not the function, is returned. */
  @targetName("withUserFn")
  def withUser[A](user: User)(fn: () => A): A = withUser(user)(fn())
}
