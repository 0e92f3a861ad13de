/*
 * Lets a signed-in user change their email address in two steps over HTTP. The change-email route
 * checks the password against the enabled identity record. It then stores a pending EmailChange in
 * a shared cache keyed by a fresh approval code and mails that code to the new address. The
 * validate-email route accepts a code only for the user who requested it and removes it from the
 * cache. It then writes the new address to the identity and, only if exactly one identity matched,
 * to the user record.
 */
package ambience
package usersettings

import framework.AdminCollections
import gravity.GravityHelper
import module.UserDB.User
import util.SharedCache

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.identity.{HashedString, UserManagement}
import com.alvator.mail.MailAPI.Mail
import com.alvator.mail.MailSender
import io.circe.generic.auto._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}
import scala.language.postfixOps

class ChangeEmail(codexDB: CodexDB) extends LoggingHelper2 {
  import ChangeEmail._

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Pending changes are kept under the approval code string, with EmailChangeCacheDuration as the
   * cache duration; memoize makes every use share one cache handle.
   */
  lazy private val emailCacheT = SharedCache[EmailChange]("UserSettingsEmailCodeMap",
    EmailChangeCacheDuration).memoize
  lazy private val identitiesT = codexDB.getCodexCollection("Identities").memoize
  lazy private val usersT = AdminCollections.usersT

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.pathOnly(POST, "change-email", changeEmail(user)),
    GravityRoute.pathOnly(POST, "validate-email", validateEmail(user))
  )

  def changeEmail(user: User): Handler = GravityHelper.formItems("email", "password") { (email, password) =>
    changeEmail(user, email, password)
  }

  def validateEmail(user: User): Handler = GravityHelper.formItems("approval") { approval => _ =>
    validateApprovalAndGetInfo(user.id, ApprovalCode(approval)) flatMap {
      case None =>
        log warn s"Invalid email approval code for ${user.name}"
        Task.now(GravityResponse text "invalid-code")
      case Some(info) =>
        setEmailAddress(info).attempt flatMap {
          // Only a matched count of exactly 1 counts as success; a count of 0 or more than 1, or a
          // failed Task (Left), falls through to the next case.
          case Right(r) if r == 1 => Task.now(GravityResponse text "complete")
          case other =>
            log warn s"Email address change for ${user.name} not applied: $other"
            // Put the entry back so the same approval code can be submitted again.
            emailCacheT flatMap { _.put(info.approvalCode.value, info) } map { _ =>
              GravityResponse text "invalid-code"
            }
        }
    }
  }

  def changeEmail(user: User, email: String, password: String): Handler = _ =>
    for {
      // A wrong password and an unknown or disabled account both give None, so the caller answers
      // "invalid-password" either way.
      optId <- validatePasswordAndGetIdentityId(user.name, password)
      reply <- optId match {
        case Some(identityId) => changeEmailId(user, email, identityId)
        case None => failed(user)
      }
    } yield reply

  def changeEmailId(user: User, email: String, identityId: String) = for {
    code <- Task { ApprovalCode.generate() }
    emailCache <- emailCacheT
    // The entry records the request time, the user and identity ids, the trimmed address and the
    // code, which is all validate-email needs later.
    _ <- emailCache.put(code.value, EmailChange(System.currentTimeMillis, user.id, identityId,
      email.trim, code))
    _ <- Task { sendEmail(user, email, code) }
  } yield GravityResponse.text("get-approval")

  def failed(user: User) = Task {
    log warn s"Invalid change email password for ${user.name}"
  } map { _ => GravityResponse.text("invalid-password") }

  def validatePasswordAndGetIdentityId(username: String, password: String):
      Task[Option[String]] = {
    log info s"Validating password for $username"

    val filter = CodexFilter.And(
      CodexFilter.Eq("name", BsonString(username)),
      CodexFilter.Eq("enabled", BsonBoolean(true))
    )

    for {
      identities <- identitiesT
      // Only the first matching identity document is used, if there is one.
      optDoc <- identities findO filter firstOptionL
    } yield {
      val optInfo = for {
        doc <- optDoc
        // A document without an ObjectId _id or a string password makes optInfo None, which the
        // caller treats the same as a wrong password.
        identityId <- doc.get[BsonObjectId]("_id") map { _.getValue.toHexString }
        hashPassword <- doc.get[BsonString]("password") map { hash => HashedString(hash.getValue) }
      } yield (identityId, hashPassword)

      optInfo flatMap { case (identityId, hashPassword) =>
        log info s"Comparing password for $identityId"
        if (UserManagement.validate(identityId, password.trim, hashPassword))
          Some(identityId)
        else None
      }
    }
  }

  def sendEmail(user: User, email: String, code: ApprovalCode): Unit = {
    log info s"sendEmail($user,$email)"
    val lookup = Map[String, String](
      "name" -> user.name,
      "oldEmail" -> user.email,
      "newEmail" -> email,
      "code" -> code.value
    )
    // lookup.lift turns the map into a String => Option[String] function for template
    // substitution.
    val subject = EmailTemplates.ChangeEmailTemplate.subjectTemplate.substitute(lookup.lift)
    val body = EmailTemplates.ChangeEmailTemplate.bodyTemplate.substitute(lookup.lift)

    val mail = Mail(List(email), subject = subject, body = body)
    val mailSender = Elixir.get[MailSender]
    mailSender send mail
  }

  def validateApprovalAndGetInfo(userid: String, code: ApprovalCode):
      Task[Option[EmailChange]] = for {
    emailCache <- emailCacheT
    optInfo <- emailCache get code.value
    ret <- optInfo match {
      case Some(info) =>
        // A code that belongs to another user gives None and leaves the entry in the cache. Only
        // the owner's lookup removes it, so a successful lookup consumes the code.
        if (info.userid == userid)
          for {
            _ <- emailCache remove code.value
          } yield Some(info)
        else Task.now(None)
      case None => Task.now(None)
    }
  } yield ret

  def setEmailAddress(info: EmailChange): Task[Long] = {
    log info s"Approval received, setting ${info.userid} with identity ${info.identityId} email to " +
      info.newEmail

    val update = CodexUpdate.Set("email", BsonString(info.newEmail))

    // The user record is only updated once the identity update matched exactly one document
    val task = for {
      identities <- identitiesT
      users <- usersT
      // The matched count is reported, not the modified count, so an address equal to the current
      // one still counts as 1.
      r <- identities.updateOneT(CodexFilter.Eq("_id", BsonObjectId(info.identityId)), update) map {
        _.getMatchedCount
      }
      _ <- if (r == 1 ) users.updateOneT(CodexFilter.Eq("_id", BsonObjectId(info.userid)), update) else Task.unit
    } yield r

    task.map { r =>
      if (r == 1) log info "Email address changed successfully"
      else log warn s"Email address change ${info.identityId} to ${info.newEmail} match count=$r"
      r
    }
  }
}

object ChangeEmail {
  /**
   * 300 * 1000 = 300000, passed to SharedCache as the lifetime of pending entries.
   */
  private val EmailChangeCacheDuration = 300 * 1000

  /**
   * when holds System.currentTimeMillis at request time; newEmail is already trimmed.
   */
  final case class EmailChange(when: Long, userid: String, identityId: String, newEmail: String,
    approvalCode: ApprovalCode)
}
