package ambience.usersettings.twofa

import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.codex.{CodexFilter => F}
import com.alvator.codex.CodexUpdate
import com.alvator.codex.Implicits._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

object SecretHandler extends LoggingHelper2 {

  /**
   * Key of the identity document field that holds the Base32-encoded secret; save sets or unsets
   * it, and extractSecret reads it.
   */
  val SecretField = "totp-2fa"

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  /**
   * memoize runs the collection lookup once and reuses its result for every later load and save.
   */
  lazy val identitiesT = codexDB.getCodexCollection("Identities").memoize

  /**
   * A code is accepted when it equals any element of the sequence TOTP.seq yields for this secret.
   */
  def isValid(secret: TOTPSecret, code: String): Boolean =
    TOTP.seq(secret) contains code

  /**
   * Returns an empty string on success and a message otherwise; the code is checked before
   * anything is written, so a wrong code never stores the secret.
   */
  def install(user: User, secret: TOTPSecret, code: String) : Task[String] =
    if (isValid(secret, code))
      save(user, Some(secret)).map(ok => if (ok) "" else {
        log.info("Save 2FA failed")
        "Save failed"
      })
    else {
      log.info(s"install for user ${user.name} failed due to invalid verification code")
      Task.now("Invalid verification code")
    }

  def disable(user: User, code: String): Task[String] =
    // Disabling requires a code valid for the stored secret; no enabled identity or no stored
    // field both give the already-disabled message.
    load(user).flatMap {
      case Some(secret) =>
        if (isValid(secret, code))
          save(user, None) map (ok => if (ok) "" else "Disable failed")
        else {
          log.info(s"Invalid 2FA code to disable: user ${user.name} ")
          Task.now("Invalid 2FA Code")
        }
      case None => Task.now("2FA is already disabled")
    }

  def load(user: User): Task[Option[TOTPSecret]] = {
    // Only enabled identities with this name match, and the first match supplies the secret.
    val filter = F.And(F.Eq("name", BsonString(user.name)), F.Eq("enabled", BsonBoolean(true)))

    for {
      identities <- identitiesT
      optDoc <- identities.findO(filter).firstOptionL
    } yield optDoc.flatMap(extractSecret)
  }

  def save(user: User, optTotp: Option[TOTPSecret]): Task[Boolean] = {
    val filter = F.And(F.Eq("name", BsonString(user.name)), F.Eq("enabled", BsonBoolean(true)))
    optTotp match {
      case Some(totp) =>
        for {
          _          <- Task(log.info(s"Enabling 2FA for user ${user.name}"))
          identities <- identitiesT
          // Success means exactly one document was modified, so rewriting a secret equal to the
          // stored one reports false.
          ret        <- identities.updateOneT(filter, CodexUpdate.Set(SecretField, BsonString(totp.toBase32))).map(_.getModifiedCount == 1L)
        } yield ret
      case None =>
        for {
          _          <- Task(log.info(s"Disabling 2FA for user ${user.name}"))
          identities <- identitiesT
          // Unsetting a field the matched document lacks also modifies nothing and yields false.
          ret        <- identities.updateOneT(filter, CodexUpdate.Unset(SecretField)).map(_.getModifiedCount == 1L)
        } yield ret
    }
  }

  def extractSecret(doc: Document): Option[TOTPSecret] =
    doc.get[BsonString](SecretField).map(value => TOTPSecret(value.getValue))
}
