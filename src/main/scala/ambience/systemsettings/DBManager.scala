package ambience
package systemsettings

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexDB, CodexFilter}
import com.alvator.codex.CodexFilter.{And, Eq, Ne}
import com.alvator.codex.CodexUpdate.{Set, Unset}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The entries of the System Settings panels (S3 buckets, Azure Blob containers), one document each in the
 * collection "SystemSettings". A delete only marks the entry `deleted: true` (the ETL readers skip those), so an
 * undelete brings it back.
 */
object DBManager {

  val Collection = "SystemSettings"

  private val NotDeleted = Ne("deleted", BsonBoolean(true))

  private def cltnT = Elixir.get[CodexDB].getCodexCollection(Collection)

  /** The entries matching the filter that are not deleted. */
  def load(filter: CodexFilter): Observable[Document] =
    Observable.fromTask(cltnT).flatMap(_.findO(And(filter, NotDeleted)))

  def add(doc: Document): Task[CodexDB.InsertResult] = cltnT.flatMap(_.insertOneT(doc))

  /** Replaces the entry with the same _id. */
  def update(doc: Document): Task[CodexDB.UpdateResult] = cltnT.flatMap(_.replaceOneT(Eq("_id", doc("_id")), doc))

  def delete(filter: CodexFilter): Task[CodexDB.UpdateResult] =
    cltnT.flatMap(_.updateManyT(filter, Set("deleted", BsonBoolean(true))))

  def undelete(filter: CodexFilter): Task[CodexDB.UpdateResult] = cltnT.flatMap(_.updateManyT(filter, Unset("deleted")))
}
