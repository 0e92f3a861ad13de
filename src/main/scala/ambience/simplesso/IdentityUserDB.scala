/*
 * Checks a username, password and TOTP against the SSO identity handler, and turns a successful
 * login into a UserRecord or a failed one into None. Both outcomes are written to the audit
 * appender under the simple-sso identity component.
 */
package ambience
package simplesso

import IdentityModel.LoginRequest
import identity.SSOLoginHandler
import identity.SSOLoginHandler.IdentityExtras
import com.alvator.api.AuditAPI._
import com.alvator.arch.{Elixir, LoggingHelper2}
import monix.eval.Task
import monix.execution.Scheduler
import server.ServerModel._
import server.UserDB

class IdentityUserDB extends UserDB with LoggingHelper2 {
  Elixir.register[SSOLoginHandler, SSOLoginHandler]

  /**
   * Being a strict val, this resolves ssoIdentity while the object is being built, so the
   * registration above must run first.
   */
  implicit val exeCxt: Scheduler = ssoIdentity.exeCxt

  lazy val ssoIdentity: SSOLoginHandler = Elixir.get[SSOLoginHandler]
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]

  lazy val auditComponent: Component = Component("simple-sso", "identity")

  def matches(name: Username, password: Password, totp: Totp): Task[Option[UserRecord]] = {
    ssoIdentity.login(LoginRequest(name.value, password.value, totp.value, None, None)).flatMap {
      case Right(userId) =>
        for {
          optExtras <- ssoIdentity.lookupExtras(userId)
        } yield {
          // A user with no stored extras gets an empty email and no forced password change.
          val extras = optExtras.getOrElse(IdentityExtras("", changePassword = false))
          audit(name.value, Success("sso", "Authenticated", Some(extras.email)))
          Some(UserRecord(
            Sub(userId.value.getValue.toHexString),
            name,
            Email(extras.email),
            extras.changePassword,
            Json("{}")
          ))
        }
      // A rejected login is reported as None, not as a failed Task.
      case Left(err) =>
        log.warn(s"Login failed for $name: $err")
        audit(name.value, Failure("sso", "Authenticated", Some(err.toString)))
        Task.now(None)
    }
  }

  def audit(user: String, action: Action): Unit = {
    auditAppender.append(AuditMessage(user, auditComponent, action))
  }
}
