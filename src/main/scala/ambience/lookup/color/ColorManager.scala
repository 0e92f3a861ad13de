/*
 * Stores named colours as documents in the "Lookup-Colors" collection and reads them back, either
 * as name/value pairs or as parsed UI colours. One memoized collection handle is shared by
 * listing, streaming and inserting. Inserts get a fresh UUID as _id and report failures as Left.
 */
package ambience.lookup.color

import ambience.codex.UUIDDocumentManager
import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex._
import com.alvator.ui.ColorsRegistry.NamedColor
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

object ColorManager {

  final case class Color(name: String, value: String)

  /**
   * Yields None unless both fields are BSON strings, so callers' flatMap drops malformed
   * documents.
   */
  def buildColor(doc: Document): Option[Color] = {
    for {
      name  <- doc.get[BsonString]("name")
      value <- doc.get[BsonString]("value")
    } yield Color(name.getValue, value.getValue)
  }

}

class ColorManager extends UUIDDocumentManager with LoggingHelper2 {

  import ColorManager._

  implicit lazy val scheduler: Scheduler = monix.execution.Scheduler.global
  /**
   * memoize makes every use share one collection lookup.
   */
  lazy val cltnT: Task[CodexCollection]  = Elixir.get[CodexDB].getCodexCollection("Lookup-Colors").memoize
  // start initialisation in the background
  init().runToFuture

  lazy val uniqueKey: String = "name"
  lazy val extension: String = ""

  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter = UUIDDocumentManager.withId(uuid)

  def listColors: Task[List[Color]] = {
    for {
      cltn <- cltnT
      docs <- cltn.findO().toListL
    } yield docs.flatMap(buildColor)
  }

  def getAll: Observable[NamedColor] = {
    for {
      cltn <- Observable.fromTask(cltnT)
      doc  <- cltn.findO()
      c    <- Observable.fromIterable(buildColor(doc))
      // Values that produce no UI colour are skipped rather than failing the stream.
      v    <- Observable.fromIterable(com.alvator.ui.Color(c.value))
    } yield NamedColor(c.name, v)
  }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret = for {
      _        <- logInfo(s"inserting $key")
      cltn     <- cltnT
      // Any _id already in doc is replaced by the new UUID.
      finalDoc <- Task(doc.updated("_id" -> newUUID()))
      _        <- cltn.insertOneT(finalDoc)
    } yield Right(finalDoc)
    // Any failure in the chain, including the insert, becomes Left.
    ret.onErrorHandle(err => Left(ErrorExplanation("Add failed")(err)))
  }
}
