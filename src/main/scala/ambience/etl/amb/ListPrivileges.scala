/*
 * Checks once per stream whether the context grants "mod-privileges". If it does, each incoming
 * record is emitted once per named privilege document, merged with that document. If it does not,
 * records are still consumed but nothing is emitted.
 */
package ambience
package etl
package amb

import Builder.Context
import com.alvator.codex._

import monix.reactive._

/** Lists the privileges of the ambience instance, merged into each incoming record, if the user
  * has mod-privileges privileges. Otherwise nothing is emitted.
  */
object ListPrivileges extends Builder with com.alvator.arch.LoggingHelper2 {
  val stepType = ETLStepType("amb.ListPrivileges")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = (
    Right(run(cxt)(_))
  )

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      ok <- Observable.fromTask(hasModPrivileges(cxt))
      doc <- from
      // The privilege collection is queried again for every incoming record, so one record yields
      // as many outputs as there are named privileges.
      out <- if (ok) run(cxt, doc) else Observable.empty[ETLRecord]
    } yield out
  }

  def hasModPrivileges(cxt: Context) = PrivilegeHelper.withPrivilege(cxt, "mod-privileges") map {_.isDefined}

  def run(cxt: Context, doc: ETLRecord): Observable[ETLRecord] = {
    for {
      userCollection <- Observable.fromTask(AmbienceCategory.privilegesCollectionT)

      // Only documents with a "name" field are returned, in ascending name order.
      priv <- userCollection.findO(
        CodexFilter.Exists("name"), CodexFindOptions.sorts(CodexFindOptions.Ascending("name"))
      )

      ret = doc ++ fixId(priv)
    }
      yield ret
  }

  /**
   * Moves the privilege's _id into privilegeId, so the merge never overwrites the incoming
   * record's own _id.
   */
  def fixId(priv: ETLRecord): ETLRecord = (priv.updated("privilegeId" -> priv("_id")) - "_id")
}
