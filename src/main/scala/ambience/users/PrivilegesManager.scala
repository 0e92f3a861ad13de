/*
 * Manages privilege documents kept unique by name, and starts init on the global scheduler at
 * construction without awaiting it.
 */
package ambience
package users

import codex._
import framework._

import com.alvator.arch.LoggingHelper2
import com.alvator.codex._
import monix.eval.Task

class PrivilegesManager(codexDB: CodexDB)  extends DocumentManager with LoggingHelper2 {
  init().runToFuture(monix.execution.Scheduler.global)

  lazy val cltnT: Task[CodexCollection] = AdminCollections.privilegesT

  lazy val uniqueKey = "name"
}
