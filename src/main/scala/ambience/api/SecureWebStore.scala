/*
 * Declares an asynchronous per-user store of byte data by string key, with a method that runs a
 * request for a user, and the expiry options that `add` accepts.
 */
package ambience.api

import ambience.module.UserDB.User
import com.alvator.arch.DataBytes
import com.alvator.gravity.{GravityRequest, GravityResponse}
import monix.eval.Task

trait SecureWebStore {

  /**
   * Callers that omit `expires` get `Expires.Default`.
   */
  def add(user: User, key: String, data: DataBytes, expires: SecureWebStore.Expires = SecureWebStore.Expires.Default): Task[Unit]

  def contains(user: User, key: String): Task[Boolean]

  /**
   * Unlike the other methods, returns its result directly rather than in a `Task`.
   */
  def get(user: User, key: String): DataBytes

  def remove(user: User, key: String): Task[Unit]

  def run(user: User)(request: GravityRequest): Task[GravityResponse]

}

object SecureWebStore {
  /**
   * Sealed, so a match over expiry needs only the three cases below.
   */
  sealed trait Expires
  object Expires {
    object       Default     extends Expires
    case class   AfterMs(ms: Long)
                             extends Expires
    case class   AtMs(ms: Long)
                             extends Expires
  }

}
