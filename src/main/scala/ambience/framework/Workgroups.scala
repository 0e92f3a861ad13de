/*
 * Tags stored documents with workgroup ids kept in their "workgroups" array, and lists or counts a
 * user's artifacts for one workgroup. Reads join the user's access filter with the field-exists,
 * workgroup and not-internal filters. The listing and the count build the same conjunction, so the
 * count matches the listed items. Writes run updateManyT on documents picked by their _id strings
 * and add, replace, pull or clear ids.
 */
package ambience.framework

import io.circe._
import monix.eval.Task
import monix.reactive._
import org.mongodb.scala.bson._

import com.alvator.codex._
import com.alvator.codex.CodexFilter._

import ambience.api._
import ambience.arch._
import ambience.codex._
import ambience.module._

object Workgroups {

  def sort(uniqueKey: String): CodexFindOptions =
    CodexFindOptions(sort = Some(CodexFindOptions.Ascending(uniqueKey)))

  def exists(uniqueKey: String) = Exists(uniqueKey)

  def withWorkgroup(wgId: WorkgroupId) = Eq("workgroups", BsonString(wgId.id))

  /**
   * Only documents whose internal field equals true are dropped, so a document without the field
   * still passes.
   */
  val notInternal: CodexFilter = Not(Eq("internal", BsonBoolean(true)))

  def artifactsWithWorkgroup(user: UserDB.User, cltn: CodexCollection, uniqueKey: String, id: WorkgroupId): Observable[Json] =
    for {
      filter <- Observable.fromTask(URFilter.accessFilterT(user))
      // Each matching document, sorted ascending by uniqueKey, is streamed and turned into JSON
      // one at a time.
      json   <- cltn.findO(And(filter, exists(uniqueKey), withWorkgroup(id), notInternal), sort(uniqueKey)) map { doc => WorkgroupsAPI.bsonToJson(doc) }
    } yield json

  def artifactCountWithWorkgroup(user: UserDB.User, cltn: CodexCollection, uniqueKey: String, id: WorkgroupId): Task[Int] =
    for {
      filter <- URFilter.accessFilterT(user)
      // The driver's count is narrowed with toInt before it is returned.
      count  <- cltn.countDocumentsT(And(filter, exists(uniqueKey), withWorkgroup(id), notInternal)) map { _.toInt }
    } yield count

  def removeWorkgroupFromAllArtifacts(cltn: CodexCollection, id: WorkgroupId): Task[Unit] =
    // All matches every document, so the id is pulled wherever it appears and other documents stay
    // unchanged.
    cltn.updateManyT(All, CodexUpdate.Pull("workgroups", BsonString(id.id))).void

  def addWorkgroup(cltn: CodexCollection, id: WorkgroupId)(ids: Set[String]): TELMU =
    cltn.updateManyT(In("_id", ids map { BsonString(_) }),
                     CodexUpdate.AddToSet("workgroups", BsonString(id.id))).as(RUnit)

  def addWorkgroups(cltn: CodexCollection, wgIds: Set[WorkgroupId])(ids: Set[String]): TELMU = {
    // With an existing array [a] and wgIds {a, b}, AddEachToSet skips a and the result is [a, b].
    val wgs = (wgIds map { wg => BsonString(wg.id) }).toSeq
    cltn.updateManyT(In("_id", ids map { BsonString(_) }),
                     CodexUpdate.AddEachToSet("workgroups", wgs: _*)).as(RUnit)
  }

  def setWorkgroups(cltn: CodexCollection, wgIds: Set[WorkgroupId])(ids: Set[String]): TELMU = {
    val wgs = wgIds map { wg => BsonString(wg.id) }
    // The whole array is replaced, so an empty wgIds set clears it just as removeWorkgroups does.
    cltn.updateManyT(In("_id", ids map { BsonString(_) }), CodexUpdate.Set("workgroups", BsonArray.fromIterable(wgs))).as(RUnit)
  }

  def removeWorkgroup(cltn: CodexCollection, id: WorkgroupId)(ids: Set[String]): TELMU =
    cltn.updateManyT(In("_id", ids map { BsonString(_) }),
                     CodexUpdate.Pull("workgroups", BsonString(id.id))).as(RUnit)

  def removeWorkgroups(cltn: CodexCollection)(ids: Set[String]): TELMU =
    cltn.updateManyT(In("_id", ids map { BsonString(_) }),
                     CodexUpdate.Set("workgroups", BsonArray.fromIterable(Nil))).as(RUnit)

  final case class WorkgroupId(id: String) extends AnyVal
  final case class WorkgroupName(id: String) extends AnyVal

}
