/*
 * Lists every role document that has a name field, as an ETL step. Each incoming record is joined
 * with every role, giving one output record per role. Each role is reshaped by fixIds before it is
 * appended to the incoming record.
 */
package ambience
package etl.amb

import AmbienceCategory._
import ambience.etl.Builder.Context
import ambience.etl.PrivilegeHelper._
import ambience.etl.BsonFlow.Result
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.Exists
import com.alvator.codex.CodexFindOptions.{sorts, Ascending}
import com.alvator.mongo.Conversions._
import com.alvator.mongo.Imports.{stringOps => _, _}
import framework.{IdNameMap, UserRoleInfo2}
import framework.IdNameMap.Id
import ambience.etl._
import monix.eval.Task
import monix.reactive.Observable

object ListRoles extends Builder with LoggingHelper2 {
  val stepType = ETLStepType("amb.ListRoles")

  def build(cxt: Context, step: ETLStep) = Right(run(cxt) _)

  // Emits nothing unless the caller holds the "mod-roles" privilege
  def run(cxt: Context)(from: Observable[ETLRecord]):  Result =
    // The two Tasks come first in the chain, so both run once before any input record is read,
    // even when the privilege is missing.
    for {
      ok      <- Observable.fromTask(hasModRoles(cxt))
      stepCxt <- Observable.fromTask(buildStepContext)
      doc     <- from
      out     <- if (ok) run(cxt, stepCxt, doc) else Observable.empty
    } yield out

  def hasModRoles(cxt: Context): Task[Boolean] = withPrivilege(cxt)("mod-roles").map(_.isDefined)

  final case class StepContext(privilegeMap: IdNameMap)

  def buildStepContext: Task[StepContext] =
    for {
      privileges <- UserRoleInfo2.getPrivilegeIdNameMap(userDB)
    } yield StepContext(privileges)

  def run(cxt: Context, stepCxt: StepContext, doc: ETLRecord) : Result =
    for {
      userCollection  <- Observable.fromTask(roleCollectionT)
      // The role collection is queried again for every input record.
      ret             <- userCollection.findO(Exists("name"), sorts(Ascending("name"))).map(role => doc ++ fixIds(stepCxt, role))
    } yield ret

  def fixIds(stepCxt: StepContext, role: ETLRecord): ETLRecord = {
    // A role without a privileges array gets an empty one, and _id is copied into roleId before
    // both _id and users are removed.
    val updatedPrivileges = fixIds(
      stepCxt.privilegeMap,
      role.get[BsonArray]("privileges").getOrElse(BsonArray.fromIterable(Nil))
    )

    (
      role.updated(
        "roleId"     -> role("_id"),
        "privileges" -> updatedPrivileges
      ) - "_id" - "users"
    )
  }

  // Replaces privilege object ids with their names, dropping unknown ids
  def fixIds(idMap: IdNameMap, array: BsonArray): BsonArray = {
    // Elements that are not ObjectIds are skipped, so [id1, "x"] yields at most one name.
    val ids = array.toArray.collect {
      case id: BsonObjectId => Id(id.getValue.toHexString)
    }

    // Ids absent from the map drop out, and the remaining names keep their array order.
    val names = ids.flatMap(idMap.lookupId(_))

    BsonArray.fromIterable(
      names.map(name => BsonString(name.value))
    )
  }

}
