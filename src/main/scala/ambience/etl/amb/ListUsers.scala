/*
 * ETL step that, for each incoming record, emits one record per user document that has a name, in
 * ascending name order, each being the input merged with that user. The "mod-users" privilege
 * check and the role and privilege id-to-name maps are each resolved once per subscription, before
 * any input is read. Without the privilege, input is consumed but nothing is emitted. In each
 * user, role and privilege object ids become names and "_id" becomes "userId".
 */
package ambience.etl.amb
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, PrivilegeHelper}
import ambience.framework.{IdNameMap, UserRoleInfo2}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexFilter, CodexFindOptions}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonArray, BsonObjectId}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString

/**
* Emit details of all users as ETLRecords.
*/
object ListUsers extends Builder with LoggingHelper2 {
  import AmbienceCategory._

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(from => run(cxt)(from))

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      ok <- Observable.fromTask(hasModUsers(cxt))
      stepCxt <- Observable.fromTask(buildStepContext)
      doc <- from
      // The user query is re-run for every input record, so n inputs and m users yield n×m
      // outputs.
      out <- if (ok) run(cxt, stepCxt, doc) else Observable.empty[ETLRecord]
    } yield out
  }

  val stepType: ETLStepType = ETLStepType("amb.ListUsers")

  def hasModUsers(cxt: Builder.Context): Task[Boolean] = PrivilegeHelper.withPrivilege(cxt, "mod-users").map(_.isDefined)

  def buildStepContext: Task[StepContext] = {
    for {
      roles <- UserRoleInfo2.getRoleIdNameMap(userDB)
      privileges <- UserRoleInfo2.getPrivilegeIdNameMap(userDB)
    } yield StepContext(roles, privileges)
  }

  def run(cxt: Builder.Context, stepCxt: StepContext, doc: ETLRecord): Observable[ETLRecord] = {
    for {
      userCollection <- Observable.fromTask(userCollectionT)
      user <- userCollection.findO(
        CodexFilter.Exists("name"), CodexFindOptions.sorts(CodexFindOptions.Ascending("name"))
      )
      ret = doc ++ fixIds(stepCxt, user)
    } yield ret
  }

  def fixIds(stepCxt: StepContext, user: ETLRecord): ETLRecord = {
    // A user lacking "roles" or "privileges" gets an empty array rather than failing.
    val updatedRoles = fixIds(stepCxt.roleMap, user.get[BsonArray]("roles").getOrElse(BsonArray.fromIterable(Nil)))
    val updatedPrivileges = fixIds(stepCxt.privilegeMap, user.get[BsonArray]("privileges").getOrElse(BsonArray.fromIterable(Nil)))
    // "_id" is moved to "userId" and "recent-files" is dropped from every emitted user.
    user.updated("userId" -> user[BsonValue]("_id"), "roles" -> updatedRoles, "privileges" -> updatedPrivileges) - "_id" - "recent-files"
  }

  def fixIds(idMap: IdNameMap, array: BsonArray): BsonArray = {
    // Non-ObjectId elements are skipped, and ids missing from the map are dropped, so [idA, "x",
    // idB] with only idA known becomes [nameA].
    val ids = array.toArray.collect { case oid: BsonObjectId => IdNameMap.Id(oid.getValue.toHexString) }

    BsonArray.fromIterable(ids.flatMap(idMap.lookupId).map(name => BsonString(name.value)))
  }

  final case class StepContext(roleMap: IdNameMap, privilegeMap: IdNameMap)
}
