/*
 * For each incoming record, a privilege check runs once per subscription. Without the privilege,
 * records pass through unchanged. With it, each record fans out into one copy per identity that
 * has a name, visited in ascending name order, and each copy is enriched from that identity.
 */
package ambience
package etl
package amb

import com.alvator.arch.Clock
import com.alvator.codex._
import monix.eval._
import monix.reactive._
import org.bson._
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32}

/**
 * Adds the password age in days, e-mail, enabled flag and 2FA flag of each
 * identity to the incoming records, provided the context holds the
 * mod-identity privilege; otherwise records pass through unchanged.
 */
object PasswordAges extends Builder {
  val stepType = ETLStepType("amb.PasswordAges")

  /**
   * 86,400,000 ms fits in an Int.
   */
  val MSPerDay: Int = 1000 * 60 * 60 * 24

  lazy val clock: Clock = com.alvator.arch.Elixir.get[Clock]

  // --|> Builder ==============================================================

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt)(_))

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      ok ← Observable.fromTask(hasModIdentity(cxt))
      doc ← from
      // Privileged records yield one output per matching identity, not one per input.
      out ← if (ok) run(cxt, doc) else Observable(doc)
    } yield out

  def hasModIdentity(cxt: Builder.Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-identity").map(_.isDefined)

  def run(cxt: Builder.Context, doc: ETLRecord): Observable[ETLRecord] =
    for {
      // The clock is read once per record, so all of that record's identities share one `now`.
      now ← Observable(clock.now)
      idCltn ← Observable.fromTask(AmbienceCategory.identityCollectionT)
      ret ← idCltn.findO(
        CodexFilter.Exists("name"),
        CodexFindOptions.sorts(CodexFindOptions.Ascending("name"))
      ).map(identity => extract(now, doc, identity) getOrElse doc)
    } yield ret

  def extract(
    now: Long, base: ETLRecord, identity: ETLRecord
  ): Option[ETLRecord] =
    for {
      // Missing name, email, lastPasswordChange or enabled gives None, and the base record is
      // emitted unchanged.
      name ← identity.get[BsonString]("name")
      email ← identity.get[BsonString]("email")
      elapsedMs ← identity.get[BsonDateTime]("lastPasswordChange").map(now - _.getValue)
      enabled ← identity.get[BsonBoolean]("enabled")
      // Only presence matters; Some keeps this step from ever failing.
      totp ← Some(identity.get[BsonString]("totp-2fa").isDefined)
    } yield
      // For example, 172,800,000 ms elapsed / 86,400,000 gives 2; integer division truncates
      // partial days.
      base.updated(
        "user" -> name,
        "email" -> email,
        "passwordAgeInDays" -> BsonInt32((elapsedMs / MSPerDay).toInt),
        "enabled" -> enabled,
        "totp2fa" -> BsonBoolean(totp)
      )
}
