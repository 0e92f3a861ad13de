/*
 * Handles a signed-in user's password change over three POST routes. A new password must first
 * pass the policy check, and the old password must match the enabled identity document with the
 * user's name. The change is then either written at once, when the configured expiry is zero, or
 * held in a shared cache under a generated approval code that is emailed to the user. Posting that
 * code back takes the pending change out of the cache, writes the new hash to the identity and
 * returns a fresh session cookie. The test-policy route only explains whether a candidate password
 * meets the policy.
 */
package ambience.usersettings

import java.util.UUID

import ambience.gravity.GravityHelper
import ambience.module.CustomOAuth2Client.SessionData
import ambience.module.UserDB.User
import ambience.module.UserDB
import ambience.session.SessionManager.SessionId
import ambience.session.SessionManager
import ambience.sso.client.ClientModel.RequestInfo
import ambience.sso.client.OAuth2CookieClient
import ambience.util.SharedCache
import com.alvator.arch.Crypt.DEFAULT_ENCODING
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexUpdate._
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.gravity.Gravity.{Handler, Status}
import com.alvator.gravity.{GravityCookie, GravityResponse, GravityRoute}
import com.alvator.identity.{HashedString, UserManagement}
import com.alvator.mail.MailAPI.Mail
import com.alvator.mail.MailSender
import com.alvator.webserver.I18N
import com.typesafe.config.Config
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.apache.commons.codec.binary.Base64
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonObjectId, BsonString}

import scala.concurrent.duration.MILLISECONDS
import com.alvator.gravity.Gravity

object ChangePassword {
  final case class Email(value: String) extends AnyVal
  /**
   * A pending change as held in the cache: both hashes, the owner's user id for the check in
   * validateApprovalAndGetInfo, and the code it is keyed by.
   */
  final case class PasswordChange(when: Long, userid: String, identityId: String, oldHashPassword: String,
                                  newHashPassword: String, approvalCode: ApprovalCode)
  final case class IdentityInfo(identityId: String, hashPassword: String, email: Email)

  /**
   * Read from config in milliseconds and narrowed to Int; it sets how long a pending change stays
   * cached and, when zero, turns off the emailed approval step.
   */
  private lazy val PasswordChangeCacheDuration: Int =
    Elixir.get[Config].getDuration("ambience.user-settings.reset-code-expiry", MILLISECONDS).toInt
}

import ChangePassword._
class ChangePassword(module: UserSettingsModule, codexDB: CodexDB) extends LoggingHelper2 {

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * memoize makes the cache get created once and shared by every later run of this Task, so puts
   * and gets reach the same cache.
   */
  private lazy val passwordCacheT: Task[SharedCache[PasswordChange]] =
    SharedCache[PasswordChange]("UserSettingsPasswordCodeMap", PasswordChangeCacheDuration).memoize
  private lazy val identitiesT: Task[CodexCollection] = codexDB.getCodexCollection("Identities")
  private lazy val userDB: UserDB = Elixir.get[UserDB]

  def routes(user: User): List[GravityRoute] = {
    // Each handler is bound to the signed-in user, so every action works on that user's own
    // identity.
    GravityRoute.pathOnly(Gravity.POST, "change-password",      changePassword(user))        ::
    GravityRoute.pathOnly(Gravity.POST, "change-password-code", changePasswordCode(user))    ::
    GravityRoute.pathOnly(Gravity.POST, "test-policy",          testPolicy(user))            ::
    Nil
  }

  def changePassword(user: User): Handler = {
    GravityHelper.formItems("password", "newPassword") {
      (password, newPassword) => changePassword(user, password, newPassword)
    }
  }

  def changePasswordCode(user: User): Handler = {
    GravityHelper.formItem("approval") { approval =>
      // The code only counts if it was cached for this same user; otherwise the reply is
      // invalid-code and nothing is written.
      _ => validateApprovalAndGetInfo(user.id, ApprovalCode(approval)) flatMap {
        case Some(info) => for {
            _ <- setPassword(info)
            // Reload the user after the write so the new session is built from the stored record,
            // falling back to the request's user if none is found.
            u <- userDB.getUserById(user.id) map { _.getOrElse(user) }
            cookie <- buildNewSession(u)
          } yield GravityResponse.text("complete").withHeader(cookie.asSetCookieHeader)
        case None =>
          log.warn(s"Invalid password approval code for ${user.name}")
          Task { GravityResponse.text("invalid-code") }
      }
    }
  }

  def buildNewSession(user: User): Task[GravityCookie] = {
    val sessionManager: SessionManager = Elixir.get
    sessionManager.createSession(RequestInfo(None, "change-password"), user) map { (sessionId: SessionId) =>
      log.info(s"Created new session for ${user.name}")
      buildCookie(sessionId, user.name)
    }
  }

  protected def buildCookie(sessionId: SessionId, sub: String): GravityCookie = {
    val data = SessionData(sessionId.value, sub)
    val cookieValue = data.asJson.noSpaces
    // The cookie value is the session data as compact JSON, base64-encoded URL-safe and unchunked
    // so it stays on one header line.
    buildCookie(OAuth2CookieClient.CookieName, encodeB64(cookieValue))
  }

  protected def buildCookie(name: String, value: String, optMaxAge: Option[Long] = None): GravityCookie = {
    val config = OAuth2CookieClient.config
    val cookieSameSite = config.getString("cookie-same-site")
    val cookieSecure = config.getBoolean("cookie-secure")
    val cookieExtensions = config.getString("cookie-extensions")
    log.info(s"buildCookie $name $optMaxAge")
    // Example: cookie-same-site Lax and cookie-extensions Partitioned give the extension
    // "SameSite=Lax; Partitioned"; with both empty the extension is None.
    val extensionBuffer = collection.mutable.ListBuffer.empty[String]
    if (cookieSameSite.nonEmpty)  extensionBuffer.append("SameSite=" + cookieSameSite)
    if (cookieExtensions.nonEmpty) extensionBuffer.append(cookieExtensions)
    val extension = if (!extensionBuffer.isEmpty) Some(extensionBuffer.mkString("; ")) else None
    GravityCookie(name, value, maxAge = optMaxAge, path = Some("/"), secure = cookieSecure, httpOnly = true, extension = extension)
  }

  def encodeB64(str: String): String = {
    val bytes = str getBytes DEFAULT_ENCODING
    new String(Base64.encodeBase64(bytes, false, true), DEFAULT_ENCODING)
  }

  def testPolicy(user: User): Handler = {
    GravityHelper.formItem("candidate") { test => request =>
      // The Accept-Language header picks the language PolicyExplainer uses to word the result.
      val language = I18N.getAcceptLanguage(request)
      val tMessage = PasswordPolicyChecker.check(user.name, test) map { either =>
        PolicyExplainer(language, either)
      }
      tMessage map GravityResponse.text
    }
  }

  def changePassword(user: User, password: String, newPassword: String): Handler = { _ =>
    // A passing check maps to 0, and merge keeps a failing check's Left value as the code, so only
    // 0 means the new password is acceptable; a Left of 3 answers failed-policy: 3.
    val tCode = PasswordPolicyChecker.check(user.name, newPassword) map { either => either.map(_ => 0).merge }
    (tCode flatMap { code =>
      if (code == 0) {
        // The old password is checked only after the new one passes policy.
        validatePasswordAndGetIdentityInfo(user.name, password) flatMap {
          case Some(info) => 
            // A zero expiry means the password is changed without an emailed approval code
            val task = 
              if (PasswordChangeCacheDuration == 0) changePasswordNoCode(user, newPassword, info) 
              else changePasswordId(user, newPassword, info)
            for { ret <- task } yield ret
            
          case None =>
            // A wrong old password, no matching identity, or an identity lacking _id, password or
            // email all answer invalid-password.
            for { ret <- failed(user) } yield ret
        }
      }
      else {
        Task.now { GravityResponse.text(s"failed-policy: $code") }
      }
    }) onErrorRecover { case ex: Throwable =>
      // Any failure in the chain becomes a 500 whose body carries ERR plus the first eight UUID
      // characters, logged with the exception so the two can be matched.
      val errorId = "ERR" + UUID.randomUUID().toString.take(8)
      log.error(s"changePassword error $errorId for ${user.name}: $ex", ex);
      val msg = DataBytes(s"Unable to change password due to internal error. Search server log for $errorId for details.")
      GravityResponse(status = Status.InternalServerError, body = msg)
    }
  }

  def changePasswordId(user: User, newPassword: String, info: IdentityInfo): Task[GravityResponse] = {
    for {
      code <- Task { ApprovalCode.generate() }
      // The change is cached before the email goes out, so the code already resolves when the user
      // receives it.
      _ <- addToCache(user, newPassword, info, code)
      _ <- Task { sendEmail(user, info.email, code) }
    } yield GravityResponse.text("get-approval")
  }

  def changePasswordNoCode(user: User, newPassword: String, info: IdentityInfo): Task[GravityResponse] = {
    val newHashPassword = UserManagement.encrypt(info.identityId, newPassword)
    // The code field is fixed here because this path never stores or looks up the change in the
    // cache.
    val pc = PasswordChange(when = System.currentTimeMillis, user.id, info.identityId, info.hashPassword, newHashPassword, ApprovalCode("0000"))
    for {
      _ <- setPassword(pc)
      u <- userDB.getUserById(user.id) map { _.getOrElse(user) }
      cookie <- buildNewSession(u)
    } yield GravityResponse.text("complete-no-code").withHeader(cookie.asSetCookieHeader)
  }

  def addToCache(user: User, newPassword: String, info: IdentityInfo, code: ApprovalCode): Task[Unit] = {
    // The cache keeps only the result of UserManagement.encrypt, not the new password itself.
    val newHashPassword = UserManagement.encrypt(info.identityId, newPassword)
    passwordCacheT flatMap { passwordCache =>
      val pc = PasswordChange(when = System.currentTimeMillis, user.id, info.identityId, info.hashPassword, newHashPassword, code)
      // Keyed by the code value alone; the owner is checked later against userid.
      passwordCache.put(code.value, pc)
    }
  }

  def failed(user: User): Task[GravityResponse] = {
    Task { log.warn(s"Invalid old password for ${user.name}") } map { _ => GravityResponse.text("invalid-password") }
  }

  def validatePasswordAndGetIdentityInfo(username: String, password: String): Task[Option[IdentityInfo]] = {
    log.info(s"Validating password for $username")
    // Only an enabled identity whose name equals the username is considered, and the first match
    // is used.
    val filter = And(Eq("name", BsonString(username)), Eq("enabled", BsonBoolean(true)))
    identitiesT flatMap { coll =>
      coll.findO(filter).firstOptionL map { optDoc =>
        val optInfo = for {
          doc <- optDoc
          identityId <- doc.get[BsonObjectId]("_id") map { _.getValue.toHexString }
          hashPassword <- doc.get[BsonString]("password") map { s => HashedString(s.getValue) }
          email <- doc.get[BsonString]("email") map { s => Email(s.getValue) }
        } yield (identityId, hashPassword, email)
        optInfo flatMap { case (identityId, hashPassword, email) =>
          log.info(s"Comparing $identityId with $hashPassword")
          // The entered password is trimmed before it is compared with the stored hash.
          if (UserManagement.validate(identityId, password.trim, hashPassword.value)) Some(IdentityInfo(identityId, hashPassword.value, email)) else None
        }
      }
    }
  }

  def sendEmail(user: User, email: Email, code: ApprovalCode): Unit = {
    import EmailTemplates._
    log.info(s"sendEmail($user,$email.value)")
    val lookup = Map("name" -> user.name, "email" -> email.value, "code" -> code.value)
    // lookup.lift gives None for any placeholder other than name, email or code.
    val subject = ChangePasswordTemplate.subjectTemplate.substitute(lookup.lift)
    val body = ChangePasswordTemplate.bodyTemplate.substitute(lookup.lift)
    Elixir.get[MailSender] send Mail(to = List(email.value), subject = subject, body = body)
  }

  def validateApprovalAndGetInfo(userid: String, code: ApprovalCode): Task[Option[PasswordChange]] = {
    for {
      passwordCache <- passwordCacheT
      optInfo <- passwordCache.get(code.value)
      ret <- optInfo match {
        // Removing the entry on a match makes each code usable once; a code owned by another user
        // stays in the cache untouched.
        case Some(info) if info.userid == userid => passwordCache.remove(code.value).map(_ => Some(info))
        case _ => Task.now(None)
      }
    } yield ret
  }

  def setPassword(info: PasswordChange): Task[Unit] = {
    log.info(s"Approval received, setting ${info.userid} with identity ${info.identityId} to new password")
    // Besides the new hash, this stamps the change time, clears the changePassword flag and pushes
    // the previous hash onto oldPasswords with PushOptions built from 0 and
    // module.maxDifferentPasswordCount.
    val updates = Combine(Set("password", BsonString(info.newHashPassword)),
                          Set("lastPasswordChange", BsonDateTime(System.currentTimeMillis)),
                          PushEach("oldPasswords", PushOptions(Some(0), Some(module.maxDifferentPasswordCount)), BsonString(info.oldHashPassword)),
                          Set("changePassword", BsonBoolean(false)))
    identitiesT flatMap { coll =>
      coll.updateOneT(Eq("_id", BsonObjectId(info.identityId)), updates) map { reply =>
        // A match count other than 1 is only logged; the Task still succeeds, so callers go on to
        // issue the new session.
        if (reply.getMatchedCount == 1) log.info("Password changed successfully")
        else log.warn(s"Password change ${info.identityId} match count=${reply.getMatchedCount}")
      }
    }
  }
}
