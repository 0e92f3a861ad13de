/*
 * Exposes the admin Users, Roles and Privileges collections from Elixir's CodexDB as memoized
 * tasks, so each lookup runs once and its result is reused.
 */
package ambience
package framework

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object AdminCollections {

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val usersT: Task[CodexCollection] = codexDB.getAdminCodexCollection("Users").memoize

  lazy val rolesT: Task[CodexCollection] = codexDB.getAdminCodexCollection("Roles").memoize

  lazy val privilegesT: Task[CodexCollection] = codexDB.getAdminCodexCollection("Privileges").memoize
}
