/*
 * Declares an asynchronous user service as Monix tasks that find a user's details by name or reset
 * a password by id, with typed wrappers for string identifiers.
 */
package ambience.api

import ambience.api.Identity.{ErrorMessage, UserId, UserInfo, Username}
import monix.eval.Task

/** Logic related to users. */
trait Identity {
  def lookupUserInfo(name: Username): Task[Option[UserInfo]]
  def resetPassword(userId: UserId): Task[Option[ErrorMessage]]
}

object Identity {
  /**
   * Single-field AnyVal wrappers give plain strings distinct types, so a Username cannot be passed
   * where a UserId is expected.
   */
  final case class Username   (value: String) extends AnyVal
  final case class UserId     (value: String) extends AnyVal
  final case class Email      (value: String) extends AnyVal
  final case class UserInfo   (id: UserId, name: Username, email: Email)
  final case class ErrorMessage(value: String) extends AnyVal
}
