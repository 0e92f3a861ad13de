/*
 * Holds a lazily resolved CodexDB and a memoized Task that opens the ETLDaemons collection once.
 */
package ambience.etl.daemon

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val ETLDaemonsT: Task[CodexCollection] = codexDB.getCodexCollection("ETLDaemons").memoize
}
