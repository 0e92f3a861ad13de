/*
 * Checks a login request against IdentityDB's view of the identity and yields its id or the first
 * failing reason. The identity collection comes from config, and lookupExtras reads the same
 * collection for the email and the change-password flag.
 */
package ambience.simplesso.identity

import ambience.simplesso.IdentityModel.{LoginError, LoginRequest}
import ambience.simplesso.LocalIdentityDB
import ambience.usersettings.twofa.SecretHandler
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.Eq
import com.alvator.identity.UserManagement
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}

/**
 * Logs people in against the identities of `elixir.simple-identity.userdb`: the name, the password, and the TOTP code
 * when the identity has a 2FA secret.
 */
class SSOLoginHandler(config: Config, val codexDB: CodexDB) extends LoggingHelper2 {
  import IdentityDB.PasswordError
  import SSOLoginHandler._

  implicit val exeCxt: Scheduler = Scheduler.global

  /**
   * Lazy, so the config key is read and the LocalIdentityDB built on first use.
   */
  lazy val users: IdentityDB = new LocalIdentityDB(this, config.getString("elixir.simple-identity.userdb"))

  /**
   * The cases are tried in order, so a disabled account with a wrong password gets AccountDisabled
   * rather than InvalidPassword. A blank password (after trimming) fails before
   * UserManagement.validate runs, and validate is given the id as hex together with the stored
   * hash.
   */
  def login(r: LoginRequest): Task[Either[LoginError, UserId]] =
    users.getUserPassword(r.username).map {
      case Left(PasswordError.UserLimitReached)                              => Left(LoginError.UserLimitReached)
      case Left(_)                                                           => Left(LoginError.InvalidUser)
      case Right(up) if !up.enabled                                          => Left(LoginError.AccountDisabled)
      case Right(up) if r.password.trim.isEmpty ||
        !UserManagement.validate(up.id.getValue.toHexString, r.password, up.password) => Left(LoginError.InvalidPassword)
      // Runs only when the identity has a TOTP secret, so an identity without one passes with any
      // totp text. Spaces are removed first, so "123 456" is checked as "123456".
      case Right(up) if up.totp.exists(s => !SecretHandler.isValid(s, r.totp.replace(" ", ""))) => Left(LoginError.InvalidTOTP)
      case Right(up)                                                         => Right(UserId(up.id))
    }

  /**
   * Gives None when no identity has that id. A missing email becomes "", and a missing
   * changePassword becomes false.
   */
  def lookupExtras(userId: UserId): Task[Option[IdentityExtras]] =
    users.usersT.flatMap(_.findO(Eq("_id", userId.value)).firstOptionL).map(_.map { doc =>
      IdentityExtras(doc.get[BsonString]("email").map(_.getValue).getOrElse(""),
        doc.get[BsonBoolean]("changePassword").exists(_.getValue))
    })
}

object SSOLoginHandler {
  final case class UserId(value: BsonObjectId)
  final case class IdentityExtras(email: String, changePassword: Boolean)
}
