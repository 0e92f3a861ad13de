/*
 * Declares asynchronous secret lookups, system-wide or per user, as Monix Tasks, plus a value type
 * holding the secret and a cacheSecs number, and an implementation that logs a warning and finds
 * nothing.
 */
package ambience.api

import ambience.api.Secrets.Value
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import monix.eval.Task

trait Secrets {
  def getSystemSecret(name: String):   Task[Option[Value]]
  def getSecret(user: User, name: String): Task[Option[Value]]
  def getSecretsNames(user: User):     Task[List[String]]
}

object Secrets {
  final case class Value(value: String, cacheSecs: Long)
}

/** Fallback used when no secret store is configured: every lookup yields nothing. */
object NoSecrets extends Secrets with LoggingHelper2 {

  def getSystemSecret(name: String): Task[Option[Value]] = {
    log.warn(s"No Secrets available (getSystemSecret($name))")
    Task.now(None)
  }

  def getSecret(user: User, name: String): Task[Option[Value]] = {
    log.warn(s"No Secrets available (getSecret(${user.name},$name))")
    Task.now(None)
  }

  /**
   * Unlike the two lookups, listing names logs nothing and returns an empty list.
   */
  def getSecretsNames(user: User): Task[List[String]] = Task.now(Nil)

}
