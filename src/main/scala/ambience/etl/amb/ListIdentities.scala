/*
 * Builds an ETL step that emits, for each incoming record, one record per identity that has a
 * name, with the identity's reshaped fields added to the input record. The privilege check runs
 * once per stream, before any input is read. Without the privilege, every input yields nothing.
 * Identities are read with a fixed projection and sorted by name, then passed through fix before
 * merging.
 */
package ambience
package etl.amb

import cats.syntax.all.*
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.Exists
import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.*
import ambience.etl.ETLRecord
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.PrivilegeHelper.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonValue}

object ListIdentities extends Builder with LoggingHelper2 {

  override val stepType: ETLStepType = ETLStepType("amb.ListIdentities")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    ((from: Observable[ETLRecord]) => run(cxt)(from)).asRight

  // Emits nothing unless the caller holds the mod-identity privilege
  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      hasModIdentity <- Observable.fromTask(hasModIdentity(cxt))
      doc <- from
      // Each input fans out to the whole identity list, so 3 inputs and 5 identities give 15
      // records.
      out <- if (hasModIdentity) run(doc) else Observable.empty[ETLRecord]
    } yield out

  def hasModIdentity(cxt: Builder.Context): Task[Boolean] =
    // Only whether the privilege exists matters; its value is discarded.
    cxt.withPrivilege("mod-identity").map(_.isDefined)

  def run(doc: ETLRecord): Observable[ETLRecord] = {

    val projections: Retain =
      Retain(
        "_id",
        "name",
        "email",
        "enabled",
        "changePassword",
        "lastPasswordChange",
        "failedLogins",
        "lastLogin",
        "totp-2fa"
      )
    val options: CodexFindOptions =
      CodexFindOptions(projection = projections.some, sort = Ascending("name").some)

    for {
      identityCollection <- Observable.fromTask(AmbienceCategory.identityCollectionT)
      identity <- identityCollection.findO(Exists("name"), options)
      ret = doc ++ fix(identity)
    } yield ret

  }

  // Replaces the raw 2FA data with a flag and exposes the id as identityId
  def fix(identity: ETLRecord): ETLRecord =
    // _id is copied to identityId and stays in the record. hasTotp is true only when totp-2fa
    // exists, and that key is removed afterwards.
    identity
      .updated(
        "identityId" -> identity("_id"),
        "hasTotp"    -> BsonBoolean(identity.get[BsonValue]("totp-2fa").isDefined)
      )
      - "totp-2fa"

}
