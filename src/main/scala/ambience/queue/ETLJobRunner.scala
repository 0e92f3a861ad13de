package ambience
package queue

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainNameSpec
import ambience.module.UserDB
import com.alvator.arch.{Elixir, LoggingHelper2}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Runs queued `etl` jobs (as ETLQueueDefinition and AddToQueue write them: user, chainSet, chainName, parameters): the
 * named chain is run through the ChainRunner as the requesting user, the parameters its init record. The result
 * document holds the records out (`records`), or the error.
 */
class ETLJobRunner extends JobRunner with LoggingHelper2 {
  def run(job: Document): Task[Document] = {
    def field(name: String) = job.get[BsonString](name).map(_.getValue).getOrElse("")
    (for {
      optUser <- Elixir.get[UserDB].getUserById(field("user"))
      user    <- Task.fromEither(optUser.toRight(new RuntimeException(s"Unknown user ${field("user")}")))
      init     = Document(job.get[BsonDocument]("parameters").getOrElse(BsonDocument()))
      records <- Elixir.get[ChainRunner].runChain(user, ChainNameSpec(field("chainSet"), field("chainName")), Observable.now(init)).toListL
    } yield Document("records" -> BsonArray.fromIterable(records.map(_.toBsonDocument)))).onErrorHandle { ex =>
      log.error(s"etl job failed: $ex", ex)
      Document("error" -> BsonString(s"etl: ${ex.getMessage}"))
    }
  }
}
