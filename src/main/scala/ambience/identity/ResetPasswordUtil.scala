/*
 * Resets a stored user's password to a freshly generated one and reports the outcome as a response
 * value rather than as a failed Task. The run method looks the user up by object id and refuses
 * users with a blank email. Otherwise it passes the new random password and the user's id to
 * encrypt and stores the result. Before updating, the store step reads the current password hash,
 * so one update can push it onto oldPasswords, set the new hash, stamp lastPasswordChange, zero
 * failedLogins and optionally force a change.
 */
package ambience.identity

import ambience.identity.IdentityConfig.passwordPolicy
import ambience.identity.IdentityModel._
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexFindOptions.{projections, Retain}
import com.alvator.codex.CodexUpdate._
import com.alvator.identity.HashedString
import com.alvator.identity.UserManagement._
import monix.eval.Task
import org.bson.{BsonBoolean, BsonInt32, BsonString}
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.collection.immutable.Document

object ResetPasswordUtil extends LoggingHelper2 {
  def run(identities: CodexCollection, oid: BsonObjectId, forceChangePassword: Boolean):
    Task[ResetUserPasswordResponse] =

    // An unknown id yields a failed response carrying the hex id, since no user name is available.
    getById(identities, oid).flatMap({
      case Some(user) => resetUserPassword(identities, user, forceChangePassword)
      case None => Task.now(ResetUserPasswordFailed(oid.getValue.toHexString, "Reset password id not found"))
    })

  private def getById(identities: CodexCollection, oid: BsonObjectId) : Task[Option[User]] =
    identities.findO(whereId(oid)).map(toUser).firstOptionL

  /**
   * Missing enabled and changePassword fields read as false, a missing email as empty and a
   * missing lastPasswordChange as 0, so a user without an email reaches the blank-email failure.
   */
  private def toUser(doc: Document): User =
    User (doc("_id").asObjectId.getValue.toHexString,
          doc("name").asString.getValue,
          doc.get("enabled").map(_.asBoolean.getValue).getOrElse(false),
          doc.get("changePassword").map(_.asBoolean.getValue).getOrElse(false),
          doc.get("email").map(_.asString.getValue).getOrElse(""),
          doc.get("lastPasswordChange").map(_.asDateTime.getValue).getOrElse(0L))

  private def resetUserPassword(identities: CodexCollection, user: User, forceChangePassword: Boolean) : Task[ResetUserPasswordResponse] = {
    if (user.email.trim.isEmpty) {
      Task.now(ResetUserPasswordFailed(user.name, "Reset password email not found"))
    } else {
      val newpass = buildRandomPassword
      val encrypted = encrypt(user.id, newpass)
      // Any error from setPassword, including a user removed since the lookup, becomes a failed
      // response; only success returns the plaintext password.
      setPassword(identities, BsonObjectId(user.id), encrypted, forceChangePassword).map(_ =>
        ResetUserPasswordOk(user.name, user.email, newpass))
        .onErrorHandle(_ => ResetUserPasswordFailed(user.name, "Reset password could not be stored"))
    }
  }

  private def setPassword(identities: CodexCollection,
                          oid: BsonObjectId, pass: HashedString, forceChangePassword: Boolean) : Task[Unit] = {
    val id = whereId(oid)
    // Only the password field is projected because the update reuses nothing else from the
    // document.
    val options = projections(Retain("password"))
    identities.findO(id, options).firstOptionL.flatMap({
      case Some(doc) =>
        val currentPassword = doc.get[BsonString]("password")
          .getOrElse(BsonString("<missing>"))
        val options = PushOptions(position = Some(0),
          max = Some(passwordPolicy.differentPasswordCount))
        val updatesList = Seq(
          Some(PushEach("oldPasswords", options, currentPassword)),
          Some(CurrentTimestamp("lastPasswordChange")),
          Some(Set("password", BsonString(pass))),
          Some(Set("failedLogins", BsonInt32(0))),
          if (forceChangePassword) Some(Set("changePassword", BsonBoolean(true))) else None)
        identities.updateOneT(id, Combine(updatesList.flatten: _*)).map(_ => ())

      case None => log.error(s"Can't set password of ${oid.getValue.toHexString} - user not found")
        Task.raiseError(new NoSuchElementException(s"User ${oid.getValue.toHexString} not found"))
    }).onErrorHandleWith(ex => {
      log.error(s"Error in setPassword: $ex", ex)
      Task.raiseError(ex)
    })
  }

  private def whereId(oid: BsonObjectId): CodexFilter = Eq("_id", oid)
}
