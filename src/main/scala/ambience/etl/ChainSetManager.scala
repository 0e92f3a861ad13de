package ambience.etl

import ambience.codex.AuditedUUIDDocumentManager
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

/** The chain sets (collection ChainSets), one document each, unique by name, audited; download as <name>.json. */
class ChainSetManager(codexDB: CodexDB, val auditAppender: AuditAppender)
  extends AuditedUUIDDocumentManager with LoggingHelper2 {

  val auditComponent: Component = Component("etl", "chainset")

  def cltnT: Task[CodexCollection] = codexDB.getCodexCollection(ETLCollections.ChainSets)

  val uniqueKey = "name"
  val extension = ".json"

  init().runToFuture(monix.execution.Scheduler.global)
}
