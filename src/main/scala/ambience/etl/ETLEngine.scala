package ambience.etl

import ambience.api.{ChainRunner, ChainSetAPI, Datasets, Jobs}
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB

/** Starts the ETL engine: its services in Elixir, and the steps of every category in the registry. */
object ETLEngine {
  /** Gives the categories registered, for the designer's palette. */
  def start(codexDB: CodexDB, auditAppender: AuditAppender): List[ETLStepCategory] = {
    Elixir.registerInstance[ChainSetManager](new ChainSetManager(codexDB, auditAppender))
    Elixir.registerInstance[ChainRunner](new job.ETLChainRunner)
    Elixir.registerInstance[ChainSetAPI](new ETLChainSetAPI)
    Elixir.registerInstance[Jobs](new job.ETLJobs)
    Elixir.registerInstance[Datasets](new ETLDatasets)
    ETLCategories.registerAll()
  }
}
