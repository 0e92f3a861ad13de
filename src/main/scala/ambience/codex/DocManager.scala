/*
 * Per-user document operations as Tasks: list all, fetch by uuid, save, and delete or undelete by
 * hex id, the writes yielding a LogMessage.
 */
package ambience.codex

import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task

trait DocManager {
  def get(user: User): Task[Json]

  def get(user: User, uuid: String): Task[Option[Json]]

  def save(user: User, json: Json): Task[LogMessage]

  def delete(user: User, hexId: String): Task[LogMessage]

  def undelete(user: User, hexId: String): Task[LogMessage]
}
