/*
 * Deletes a user's report records by id, removing each record's stored binary content before the
 * records themselves. Matching documents are read first, so their store and contentId fields are
 * still available. Their content is then removed one document at a time. After that the same
 * owner-and-id filter deletes the records, and the deleted count is logged and returned.
 */
package ambience
package reportportal

import api.BinaryStore
import module.UserDB

import cats.data.OptionT
import com.alvator.arch.LoggingHelperT
import com.alvator.codex.CodexFilter._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object DeleteIds extends LoggingHelperT {
  def apply(user: UserDB.User, ids: List[String]): Task[Long] =
    // An empty id list returns 0 without opening the collection.
    if (ids.isEmpty) Task.now(0) else {
      val withOwner = Eq("owner", BsonString(user.id))
      val withId = In("_id", ids.map(BsonString(_)).toSet)
      val filter = And(withOwner, withId)
      for {
        cltn <- Collections.ReportPortal
        selected <- cltn.findO(filter).toListL
        _ <- deleteBinaryStore(selected)
        count <- cltn.deleteManyT(filter).map(_.getDeletedCount)
        _ <- log.infoT(s"${user.name} Deleted $count records")
      } yield count
    }

  def deleteBinaryStore(docs: List[Document]): Task[Unit] = docs match {
    case Nil => Task.unit
    case head :: tail =>
      deleteOne(head).flatMap(_ => deleteBinaryStore(tail))
  }

  def deleteOne(doc: Document): Task[Unit] = {
    val t = for {
      store <- OptionT(Task.now(doc.get[BsonString]("store").map(_.getValue)))
      contentId <- OptionT(Task.now(doc.get[BsonString]("contentId").map(_.getValue)))
      // Any missing field or unknown store location short-circuits to None, so that document is
      // skipped without failing.
      location <- OptionT(Collections.binaryStore.location(BinaryStore.LocationId(store)))
      _ <- OptionT(location.remove(BinaryStore.ContentId(contentId)).map(Option(_)))
    } yield ()
    t.value.void

  }
}
