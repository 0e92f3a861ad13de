/*
 * Wraps one named document collection in Task-based operations that yield Either a LogMessage or a
 * result. Every method reaches the collection through the shared lazy cltnT. List queries add the
 * user's access filter from URFilter, and single-document calls match on _id. Missing documents,
 * wrong owners and unexpected replace counts come back as Left values.
 */
package ambience.framework

import ambience.arch._
import ambience.codex.URFilter
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexFindOptions}
import com.alvator.codex.CodexFilter.{And, Eq, Exists}
import com.alvator.codex.CodexFindOptions.{Ascending, Retain, sorts, projections}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonString, Document}

object Canon {
  def filter(id: String): CodexFilter = Eq("_id", BsonString(id))
  def justId: CodexFindOptions = projections(Retain("_id"))
  def left[T](lm: LogMessage): ELM[T] = Left(lm)
  def right[T](t: T): ELM[T] = Right(t)
  def lmError(msg: String): LogMessage = Error(msg)
}

class Canon(collectionName: String) extends LoggingHelper2 {
  import Canon._

  /**
   * The Task is built on first access and reused as a value by every operation below.
   */
  lazy val cltnT: Task[CodexCollection] =
    Elixir.get[CodexDB].getCodexCollection(collectionName)

  def cltn: TELM[CodexCollection] = cltnT map { c => Right(c) }

  def getAll(): TELM[List[Document]] =
    cltnT.flatMap(c => c.findO().toListL).map(results => Right(results))

  /**
   * Only documents that pass this user's access filter are returned.
   */
  def getAll(user: User): TELM[List[Document]] = for {
    filter <- URFilter getAccessFilter user
    c <- cltnT; results <- c.findO(filter).toListL } yield Right(results)

  def getAll(user: User, filter: CodexFilter): TELM[List[Document]] = for {
    aFilter <- URFilter getAccessFilter user
    // The caller's filter and the access filter are joined with And, so a document must match
    // both.
    c <- cltnT; results <- c.findO(And(filter, aFilter)).toListL } yield Right(results)

  /**
   * Keeps visible documents that have the field, ordered ascending by its value.
   */
  def getAllByField(user: User, field: String): TELM[List[Document]] = {
    val filter = Exists(field)
    val sort = sorts(Ascending(field))
    for {
      aFilter <- URFilter getAccessFilter user
      c <- cltnT; results <- c.findO(And(filter, aFilter), sort).toListL
    } yield Right(results)
  }

  def get(id: String): TELM[Document] = (for {
    c <- EitherTELM(cltn)
    // An empty result becomes Left("Not found").
    doc <- EitherTELM { c.findO(filter(id)).firstOptionL map {
      opt => opt toRight lmError("Not found") } }
  } yield doc).value

  /**
   * A missing document fails through get, before ownership is checked.
   */
  def failIfNotOwner(user: User, id: String): TELM[Unit] = (for {
    doc <- EitherTELM(get(id))
    _ <- EitherTELM { Task {
      if (isOwner(user, doc)) RUnit else left(Error("Not owner")) } }
  } yield ()).value

  /**
   * A document without an owner value yields false.
   */
  def isOwner(user: User, doc: Document): Boolean = doc.get[BsonString]("owner").
    map(v => v.getValue).contains(user.id)

  def exists(id: String): TELM[Boolean] = (for {
    c <- EitherTELM(cltn)
    // Only _id is projected; a match gives Right(true) and none gives Right(false).
    doc <- EitherTELM { c.findO(filter(id), justId).firstOptionL map {
      opt => right(opt.nonEmpty) } }
  } yield doc).value

  def insert(doc: Document): TELM[Unit] = (for {
    c <- EitherTELM(cltn)
    _ <- EitherTELM { c insertOneT doc as RUnit }
  } yield ()).value

  def update(id: String, doc: Document): TELM[Unit] = (for {
      c <- EitherTELM(cltn)
      // An id matching nothing modifies 0 documents, which gives Left.
      _ <- EitherTELM { c.replaceOneT(filter(id), doc) map
        { reply => if (reply.getModifiedCount == 1L) RUnit else
          Left(lmError("Replace modified count wrong")) } }
  } yield ()).value

  def delete(id: String): TELM[Unit] = (for {
    c <- EitherTELM(cltn)
    // The delete reply is discarded, so an unknown id still gives Right(()).
    _ <- EitherTELM { c deleteOneT filter(id) as RUnit }
  } yield ()).value
}
