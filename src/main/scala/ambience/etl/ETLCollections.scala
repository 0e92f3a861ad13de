package ambience.etl

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

/** The collections of the ETL engine, in the registered CodexDB. */
object ETLCollections {
  val ChainSets = "ChainSets"
  val ETLJobs = "ETLJobs"

  def chainsetsCltnT: Task[CodexCollection] = Task.defer(Elixir.get[CodexDB].getCodexCollection(ChainSets))

  def jobsCltnT: Task[CodexCollection] = Task.defer(Elixir.get[CodexDB].getCodexCollection(ETLJobs))
}
