/*
 * Declares the token lookup contract and the APIInfo result pairing a user with its addCookie
 * flag.
 */
package ambience
package module

import com.alvator.gravity.Gravity._

import monix.eval._

object APITokenDB {
  final case class APIInfo(user: UserDB.User, addCookie: Boolean)
}

trait APITokenDB {
  import APITokenDB._

  def lookupUserForToken(token: String, uri: Path): Task[Option[APIInfo]]
}
