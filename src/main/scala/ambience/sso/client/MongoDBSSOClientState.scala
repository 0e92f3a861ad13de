/*
 * Keeps pending SSO authorizations in a MongoDB collection, one document per state string holding
 * the AwaitingAuth as JSON plus an expiry time one hour ahead. A TTL index removes expired
 * documents. set inserts a document, get looks one up by state and decodes it, and delete removes
 * it. A get that finds nothing is retried after a delay, up to a configured count.
 */
package ambience.sso.client

import java.util.concurrent.TimeUnit

import ambience.framework.MongoDBConstants
import ambience.sso.client.ClientModel.{AwaitingAuth, ServiceDefinition, State}
import com.alvator.arch.{Elixir, LoggingHelperT}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.mongodb.client.model.IndexOptions
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

class MongoDBSSOClientState(mongoDB: MongoDB) extends SSOClientState with LoggingHelperT {

  lazy val clientMap: RichMongoCollection = {
    val cltn = new RichMongoCollection(mongoDB.database.getCollection[Document]("SSOStateClient"))

    // TTL index: each document expires at the time stored in its "expireAt" field
    val expiryIndexOptions = IndexOptions().expireAfter(0L, TimeUnit.SECONDS)
    // Index creation is started on the global scheduler and never awaited, so the collection is
    // returned before the indexes are known to exist.
    val task = for {
      _ <- cltn.createIndexT(Document("expireAt" -> BsonInt32(1)), expiryIndexOptions)
      _ <- cltn.createIndexT(Document("state" -> BsonInt32(1)))
    } yield ()
    task.runToFuture(Scheduler.global)

    cltn
  }

  /**
   * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
   */
  val ExpireAfter = 1000 * 60 * 60L

  lazy val isDebug: Boolean = Elixir.get[ServiceDefinition].debug
  /**
   * msg is by-name, so the log text is built only when debug is on.
   */
  def logDebugInfo(msg: => String): Task[Unit] = if (isDebug) log.infoT(msg) else Task.unit

  override def set(state: State, auth: AwaitingAuth): Task[Unit] =
    for {
      // With expireAfter of zero seconds, the TTL index deletes the document once this wall-clock
      // time (now plus one hour) has passed.
      expireAt <- Task(BsonDateTime(System.currentTimeMillis + ExpireAfter))
      authJson <- Task(BsonString(auth.asJson.noSpaces))
      doc <- Task(Document("state" -> BsonString(state.value), "awaitingAuth" -> authJson, "expireAt" -> expireAt))
      _ <- logDebugInfo(s"add ${state.value}->${auth.asJson.noSpaces}")
      _ <- clientMap.insertOneT(doc)
      _ <- logDebugInfo(s"completed add ${state.value}")
    }
      yield ()

  override def get(state: State): Task[Option[AwaitingAuth]] =
    get(state, MongoDBConstants.RetryCount)

  def get(state: State, retry: Int): Task[Option[AwaitingAuth]] = {
    val ret =
      for {
        _ <- logDebugInfo(s"get ${state.value} (retry=$retry)")
        optDoc <- clientMap.findOneO(lookup(state)).firstOptionL
        // A missing field or undecodable JSON also gives None, so it is retried like an absent
        // document.
        reply <- Task(optDoc.flatMap(buildAwaitingAuth))
        _ <- logDebugInfo(s"completed get ${state.value} $reply")
      }
        yield reply

    // retry counts down: starting at RetryCount = 2 with no match gives three lookups, each retry
    // delayed by RetryDelay, then None.
    ret.flatMap {
      case Some(v)                => Task.now(Some(v))
      case None if retry == 0     => Task.now(None)
      case None                   => get(state, retry - 1).delayExecution(MongoDBConstants.RetryDelay)
    }
  }

  override def delete(state: State): Task[Unit] =
    for {
      _ <- logDebugInfo(s"delete ${state.value}")
      _ <- clientMap.deleteOneT(lookup(state))
      _ <- logDebugInfo(s"completed delete ${state.value}")
    }
      yield ()

  /**
   * Shared by get and delete, and it matches on the indexed "state" field.
   */
  private def lookup(state: State) = Filters.eq("state", BsonString(state.value))

  private def buildAwaitingAuth(doc: Document): Option[AwaitingAuth] =
    doc.get[BsonString]("awaitingAuth").flatMap(s => decode[AwaitingAuth](s.getValue).toOption)
}
