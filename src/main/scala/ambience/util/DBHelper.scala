package ambience.util

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.mongodb.MongoDBCodexDB
import com.alvator.codex.{CodexCollection, CodexDB, CodexIndex}
import com.alvator.mongodb.RichMongoCollection
import monix.execution.Scheduler
import org.mongodb.scala.model.{IndexOptions, Indexes}

import java.util.concurrent.TimeUnit

object DBHelper extends LoggingHelper2 {

  /** The registered CodexDB is on MongoDB. */
  def IsMongoDB: Boolean = Elixir.get[CodexDB].isInstanceOf[MongoDBCodexDB]

  def uniqueSparseIndex(key: String): IndexOptions = IndexOptions().unique(true).sparse(true)

  /** Starts making the field a time-to-live index (documents go once the date it holds has passed), in the background. */
  def setExpireAtIndex(cltn: CodexCollection, field: String): Unit =
    cltn.createIndexT(CodexIndex.ExpireAt(field))
      .onErrorHandle(ex => log.error(s"Expiry index on $field not made: $ex"))
      .runAsyncAndForget(using Scheduler.global)

  /** The same on a mongo collection, documents going expiryMs after the date in the field. */
  def setExpireAtIndex(cltn: RichMongoCollection, field: String, expiryMs: Long): Unit =
    cltn.createIndexT(Indexes.ascending(field), IndexOptions().expireAfter(expiryMs / 1000, TimeUnit.SECONDS))
      .void
      .onErrorHandle(ex => log.error(s"Expiry index on $field not made: $ex"))
      .runAsyncAndForget(using Scheduler.global)
}
