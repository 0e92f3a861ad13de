package ambience.module

import com.alvator.arch.info.{RunInfo, RunMode}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexUpdate
import com.alvator.codex.memory.InMemoryCodexDB
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.duration.DurationInt

/**
 * This run's number on the in-memory server, one more than the last run's, counted in its collection RunInfo, which
 * also keeps one document a run with its product and its start and stop times (as MongoDBRunInfo does).
 */
class InMemoryRunInfo(db: InMemoryCodexDB, runMode: RunMode) extends RunInfo with Elixir.OnShutdown with LoggingHelper2 {

  private val Counter = Eq("_id", BsonString("counter"))

  val runId: Int = {
    val next = for {
      cltn <- db.getCodexCollection("RunInfo")
      last <- cltn.findOneO(Counter).firstOptionL
      id    = last.flatMap(_.get[BsonInt32]("runId")).map(_.getValue + 1).getOrElse(1)
      _    <- cltn.upsertOneT(Counter, Document("_id" -> BsonString("counter"), "runId" -> BsonInt32(id)))
      _    <- cltn.insertOneT(Document("_id" -> BsonInt32(id), "productId" -> BsonString(runMode.productId),
                "started" -> BsonDateTime(System.currentTimeMillis)))
    } yield id
    val id = next.runSyncUnsafe(30.seconds)
    log.info(s"Run $id of ${runMode.productName}")
    id
  }

  override def onShutdown(): Unit =
    db.getCodexCollection("RunInfo")
      .flatMap(_.updateOneT(Eq("_id", BsonInt32(runId)), CodexUpdate.Set("stopped", BsonDateTime(System.currentTimeMillis))))
      .void.onErrorHandle(ex => log.error(s"Run $runId stop not recorded: $ex")).runSyncUnsafe(30.seconds)
}
