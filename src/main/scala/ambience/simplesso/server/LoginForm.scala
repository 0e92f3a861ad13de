/*
 * Builds the SSO login and error pages by rendering HTML templates through the module's webReply
 * with per-language lookups and then replacing @NAME@ placeholders. Settings are read once from
 * the "elixir.sso.server" config when the class is constructed. buildForm defers the login page in
 * a Task that fills in client details, the rnd value, autocomplete, timeout and state classes.
 * buildError fills the message into the error page.
 */
package ambience.simplesso.server

import ambience.module.MaintenanceMode
import ambience.simplesso.SimpleSSOModule
import ambience.simplesso.server.ServerModel.{ClientRecord, Rnd}
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import com.alvator.webserver.I18N.Language
import com.typesafe.config.Config
import monix.eval.Task

import scala.concurrent.duration.MILLISECONDS

class LoginForm(module: SimpleSSOModule) extends LoggingHelper2 {
  import module.{config, webReply}

  val ssoConfig: Config = config.getConfig("elixir.sso.server")

  val Autocomplete: Boolean = ssoConfig.getBoolean("login.autocomplete")
  val MaxLoginDelay: Long = ssoConfig.getDuration("max-login-delay", MILLISECONDS);

  /**
   * A missing template is logged and replaced by marker text, so callers always receive a String.
   */
  def loginHtml(language: Language): String = webReply.buildHtml("simple-sso/login.html", language, I18NHelper.lookup(language)) match {
    case Some(s) => s
    case _ => log.info("Can't find simple-sso/login.html"); "!login.html not found!"
  }

  def errorHtml(language: Language): String = webReply.buildHtml("simple-sso/error.html", language, I18NHelper.lookup(language)) match {
    case Some(s) => s
    case _ => log.info("Can't find simple-sso/error.html"); "!login.html not found!"
  }

  def buildForm(language: Language, crec: ClientRecord, rnd: Rnd, failedAlready: Boolean) = html(language, crec, rnd, failedAlready).map(GravityResponse.html)

  def buildError(language: Language, msg: String): GravityResponse = {
    val reply = errorHtml(language).replace("@ERROR@", msg)
    GravityResponse.html(reply)
  }

  // Fills the login template placeholders; the extra CSS classes flag the page state
  private def html(language: Language, crec: ClientRecord, rnd: Rnd, failedAlready: Boolean): Task[String] = Task {
    val blockOpt = if (failedAlready) Some("failed-already") else None
    val mmOpt = if (MaintenanceMode.isEnabled) Some("maintenance-mode") else None
    val totpOpt = if (crec.showTotpRow) Some("totp-row") else None
    // Example: a failed attempt with a TOTP row gives "failed-already totp-row", and no flags give
    // "".
    val extraClasses = List(blockOpt, mmOpt, totpOpt).flatten.mkString(" ")
    loginHtml(language)
      .replace("@CLIENTNAME@", crec.clientName.value)
      .replace("@CLIENTLANDING@", crec.clientLandingPage.map(_.value).getOrElse(""))
      .replace("@RNDVALUE@", rnd.value)
      .replace("@AUTOCOMPLETE@", if (Autocomplete) "" else "autocomplete='off'")
      .replace("@TIMEOUT@", MaxLoginDelay.toString)
      .replace("@EXTRA_CLASSES@", extraClasses)
  }
}
