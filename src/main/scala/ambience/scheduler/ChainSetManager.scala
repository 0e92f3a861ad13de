/*
 * Loads chain sets from the chainsets collection, querying only documents that have a "name"
 * field. Each document becomes a ChainSet built from its string id, its name and the keys of its
 * "chains" sub-document.
 */
package ambience.scheduler

import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.Exists
import monix.eval.Task
import org.bson.{BsonDocument, BsonString}

import scala.jdk.CollectionConverters._

class ChainSetManager(module: SchedulerModule) extends LoggingHelper2 {

  def loadChainsets(user: User): Task[List[ChainSet]] = {
    for {
      coll <- Collections.chainsetsCltnT
      ll <-
        coll
          .findO(Exists("name"))
          .map { doc =>
            // If a document lacks any of these three fields, this yields None, and the final
            // flatten drops that document.
            for {
              _id   <- doc.get[BsonString]("_id").map(_.getValue)
              name  <- doc.get[BsonString]("name").map(_.getValue)
              // Keys are sorted alphabetically, so the chain order does not depend on the key
              // order stored in the document.
              chains <- doc
                         .get[BsonDocument]("chains")
                         .map(_.keySet().asScala.toList.sorted)
            } yield ChainSet(_id, name, chains)
          }
          .toListL
    } yield ll.flatten
  }
}
