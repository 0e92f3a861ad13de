package ambience.etl

import ambience.codex.URFilter
import ambience.module.UserDB.User
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFilter.{And, Eq, Exists}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/** Reads the chain sets that a user may see (owned, or shared with one of the user's roles). */
object ChainSetLoader extends LoggingHelper2 {

  def getChainSet(user: User, id: ChainSetId): Task[Option[ETLChainSet]] =
    find(user, Eq("_id", BsonString(id.chainsetId)))

  def getRawChainSet(user: User, name: ChainSetName): Task[Option[ETLChainSet]] =
    find(user, Eq("name", BsonString(name.chainsetName)))

  def find(user: User, filter: CodexFilter): Task[Option[ETLChainSet]] =
    for {
      cltn   <- ETLCollections.chainsetsCltnT
      optDoc <- cltn.findO(And(URFilter.accessFilter(user), Exists("name"), filter)).firstOptionL
    } yield optDoc.flatMap(decode)

  /** None, logged, when the document is not a chain set. */
  def decode(doc: Document): Option[ETLChainSet] =
    bsonToRelaxedJson(doc).as[ETLChainSet] match {
      case Right(set) => Some(set)
      case Left(err) =>
        log.warn(s"Invalid chain set ${doc.get[BsonString]("_id").map(_.getValue).getOrElse("")}: ${err.getMessage}")
        None
    }
}
