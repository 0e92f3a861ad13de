/*
 * Handles password resets in two steps. `handle` chains Either-returning tasks through EitherT: it
 * gets the identity service, checks that the cookie/rnd pair has a stored code request, deletes
 * it, builds a confirmation with a random code, stores it by that code and mails a link. The first
 * Left stops the chain, and its reply is what the client gets. Every outcome of `handle` is
 * audited. `confirm` later looks up the mailed code, and if it has not expired it removes the code
 * and asks the identity service to reset the password. SSOServerState holds the code requests and
 * confirmations that both steps share.
 */
package ambience.simplesso
package server

import ambience.api.Identity
import ambience.api.Identity.Username
import ambience.simplesso.server.ServerModel._
import cats.data.EitherT
import com.alvator.api.AuditAPI.{Failure, Success}
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.gravity.GravityResponse
import com.alvator.mail.{MailAPI, MailSender}
import com.alvator.webserver.I18N.Language
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler

import java.util.UUID
import scala.concurrent.duration.MILLISECONDS
import scala.util.{Failure => UFailure, Success => USuccess, Try}

object ResetHandler {
  /**
   * The text becomes the audit error message and the response goes to the client.
   */
  final case class Reply(value: String, response: GravityResponse)

  /**
   * Depth is only passed on to WebMessage.getResponse: steps of `handle` use 1, while `confirm`
   * and `sendEmail` use 2.
   */
  def CannotResetReply[T](depth: Int, language: Language): Either[Reply, T] =
    Left(Reply("Cannot reset password", WebMessage.getResponse(depth, language, "CannotResetPassword")))

  def CookieMismatch[T](depth: Int, language: Language): Either[Reply, T] =
    Left(Reply("Cookie mismatch, please retry", WebMessage.getResponse(depth, language, "CookieMismatch")))

  /**
   * Read from config on first use, in milliseconds, and compared in `confirm` against a
   * confirmation's age.
   */
  lazy val ResetLinkExpiryMs: Long =
    Elixir.get[Config].getDuration("elixir.sso.server.reset-link-expiry", MILLISECONDS)
}

/** Deals with requests to reset a password. */
class ResetHandler(module: SimpleSSOModule, serverState: SSOServerState, serverHandler: ServerHandler)
    extends LoggingHelper2 {
  import ResetHandler._
  import WebMessage._

  implicit val scheduler: Scheduler = Scheduler.global

  /** Handles a request to reset a password. */
  def handle(r: ResetRequest): Task[GravityResponse] = {
    val key = CookieRnd(r.cookie, r.rnd)
    // The code request is deleted as soon as it validates, so a failure in a later step still uses
    // up that cookie/rnd pair.
    val ret =
      for {
        identity <- EitherT(getIdentityAPI(r))
        _ <- EitherT(validateCodeRequest(r.language, key))
        _ <- EitherT(deleteCodeRequest(key))
        rc <- EitherT(buildResetConfirmation(identity, r))
        _ <- EitherT(storeResetConfirmation(rc))
        _ <- EitherT(sendEmail(r.language, rc))
      } yield ()

    // On success the audit has no error; on a Left the reply text is the audit error.
    ret.value map {
      case Right(_) =>
        addResetToLogs(r, error = None)
        getResponse(1, r.language, "PasswordResetRequestAccepted")
      case Left(reply) =>
        addResetToLogs(r, error = Some(reply.value))
        reply.response
    }
  }

  def getIdentityAPI(r: ResetRequest): Task[Either[Reply, Identity]] =
    Task {
      // Try turns a failure to obtain Identity from Elixir into the generic cannot-reset reply.
      Try(Elixir.get[Identity]) match {
        case USuccess(identity) => Right(identity)
        case UFailure(err) =>
          log.debug(s"Cannot access IdentityAPI: $err")
          CannotResetReply(1, r.language)
      }
    }

  def validateCodeRequest(language: Language, key: CookieRnd): Task[Either[Reply, Unit]] =
    serverState.getCodeRequest(key) map {
      case Some(_) => Right(())
      case None    => CookieMismatch(1, language)
    }

  def deleteCodeRequest(key: CookieRnd): Task[Either[Reply, Unit]] =
    serverState.deleteCodeRequest(key).map(Right(_))

  def buildResetConfirmation(identity: Identity, request: ResetRequest): Task[Either[Reply, ResetConfirmation]] =
    identity.lookupUserInfo(Username(request.username.value)) map {
      // An unknown user and a user whose email is blank after trimming get the same reply; only
      // the log lines differ.
      case Some(userInfo) if userInfo.email.value.trim.nonEmpty =>
        val when = When(System.currentTimeMillis)
        // The random UUID is both the storage key and the code placed in the mailed link.
        val code = Code(UUID.randomUUID.toString)
        Right(ResetConfirmation(when, code, request.username, UserId(userInfo.id.value), Email(userInfo.email.value)))
      case Some(_) =>
        log.info(s"User ${request.username} has no email")
        CannotResetReply(1, request.language)
      case None =>
        log.info(s"User not found: ${request.username}")
        CannotResetReply(1, request.language)
    }

  def storeResetConfirmation(rc: ResetConfirmation): Task[Either[Reply, Unit]] =
    serverState.setResetConfirmation(rc.code, rc) map (Right(_))

  /** Confirms a request to reset a password. */
  def confirm(language: Language, rcId: String): Task[GravityResponse] = {
    serverState.getResetConfirmation(Code(rcId)) flatMap {
      // Valid while stored time plus expiry is strictly greater than now: stored at 1,000 with
      // expiry 3,600,000 is accepted until now reaches 3,601,000.
      case Some(rc) if rc.when.value + ResetLinkExpiryMs > System.currentTimeMillis =>
        log.info(s"Got valid reset confirmation for $rc")
        for {
          // The confirmation is deleted before the reset, so the link works once; Some(error) from
          // resetPassword means denied and None means success.
          _ <- serverState.deleteResetConfirmation(rc.code)
          x <- Elixir.get[Identity].resetPassword(Identity.UserId(rc.userId.value))
        } yield x match {
          case Some(error) =>
            log.info(s"Reset request for $rc denied: $error")
            getResponse(2, language, "RequestDenied")
          case None =>
            getResponse(2, language, "PasswordResetEmail")
        }
      // An expired confirmation is removed as well, so the same code later gives
      // InvalidConfirmationCode.
      case Some(rc) =>
        log.info(s"Reset confirmation expired for $rc")
        serverState.deleteResetConfirmation(rc.code) map { _ =>
          getResponse(2, language, "RequestDenied")
        }
      case None =>
        log.info(s"Invalid confirmation code $rcId")
        Task.now(getResponse(2, language, "InvalidConfirmationCode"))
    }
  }

  def sendEmail(language: Language, rc: ResetConfirmation): Task[Either[Reply, Unit]] =
    Task {
      import EmailTemplates._
      val config = Elixir.get[Config]
      val linkTemplate = config.getString("elixir.simple-identity.client-reset-page")
      // String.replace substitutes every "<code>" in the configured page template.
      val clientIdentityResetPage = linkTemplate.replace("<code>", rc.code.value)
      val clientIdentityTitle = config.getString("elixir.simple-identity.client-title")
      val lookup = Map(
        "clientTitle" -> clientIdentityTitle,
        "name" -> rc.username.value,
        "resetPage" -> clientIdentityResetPage
      )
      val subject = ChangePasswordTemplate.subjectTemplate.substitute(lookup.lift)
      val body = ChangePasswordTemplate.bodyTemplate.substitute(lookup.lift)

      // The send call runs inside this Task. LogMessage.None means success; any other message is
      // logged and becomes a cannot-reset reply.
      Elixir.get[MailSender].send(MailAPI.Mail(List(rc.email.value), subject = subject, body = body)) match {
        case LogMessage.None => Right(())
        case msg =>
          log(msg)
          CannotResetReply(2, language)
      }
    }

  private def addResetToLogs(r: ResetRequest, error: Option[String]): Unit = {
    // The audit is recorded against the username under "sso" and "Reset".
    val result = if (error.isEmpty) Success("sso", "Reset", None) else Failure("sso", "Reset", error)
    serverHandler.audit(r.username.value, result)
  }
}
