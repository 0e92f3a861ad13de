/*
 * Declares an asynchronous optional user-record lookup by username, password and TOTP.
 */
package ambience.simplesso.server

import ambience.simplesso.server.ServerModel._
import monix.eval.Task

trait UserDB {
  def matches(name: Username, password: Password, totp: Totp): Task[Option[UserRecord]]
}
