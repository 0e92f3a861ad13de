/*
 * Chooses a run info backend from the concrete codex database type at construction, then forwards
 * run id and shutdown calls to it.
 */
package ambience.module

import com.alvator.arch.info.{RunInfo, RunMode}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.codex.memory.InMemoryCodexDB
import com.alvator.codex.mongodb.MongoDBCodexDB
import com.alvator.mongodb.MongoDBRunInfo

// Delegates to the run info implementation matching the codex backend
class CodexRunInfo(codexDB: CodexDB, runMode: RunMode)
    extends RunInfo with Elixir.OnShutdown with LoggingHelper2 {

  val runInfo: RunInfo with Elixir.OnShutdown with LoggingHelper2 = codexDB match {
    case db: InMemoryCodexDB => new InMemoryRunInfo(db, runMode)
    case db: MongoDBCodexDB  => new MongoDBRunInfo (db.mongoDB, runMode)
    // Any other CodexDB type makes construction fail with this exception, so each supported
    // backend needs its own case above.
    case _ => throw new RuntimeException("Unknown codex type: " + codexDB)
  }

  override def onShutdown(): Unit = runInfo.onShutdown()
  override def runId: Int = runInfo.runId

}
