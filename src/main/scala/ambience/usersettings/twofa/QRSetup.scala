/*
 * Builds the HTML form that starts TOTP enrollment. It creates a fresh secret and puts its Base32
 * text in a hidden "code" field and in the manual entry cell. The image points at the qrcode route
 * with the URL-encoded otpauth URI from QRCode. Labels come from the i18n/user-settings bundle for
 * the request's locale, and the form posts to totp-complete, which installs the secret from the
 * hidden field.
 */
package ambience
package usersettings
package twofa

import scala.util._

import java.util.ResourceBundle
import com.alvator.webserver.I18N
import monix.eval._

import ambience.module.UserDB.User

/**
  * Build HTML snippet for TOTP setup
  */
object QRSetup {

  /**
    * Create HTML snippet with QR etc
    *
    * @param user     user
    * @param language language code
    * @return HTML snippet
    */
  def apply(user: User, language: I18N.Language): Task[String] = {
    // Each call makes a new secret, so reloading the form gives a different secret.
    val totp   = TOTPSecret()
    val locale = I18N.getLocale(language)
    // getBundle throws here, outside the Task, if the bundle cannot be found.
    val rb     = ResourceBundle.getBundle("i18n/user-settings", locale)
    Task.now {
      s"""
        <form method="POST" action="user-settings/totp-complete">
        <input type="hidden" name="code" value="${totp.toBase32}"></input>
        <table class="width100 text-align-center">
        <tr>
          <td colspan="2">
            ${getResource(rb, "QR.Header1")}
            ${getResource(rb, "QR.Header2")}
          </td>
        </tr>
        <tr>
          <td colspan="2">
            <img src="user-settings/qrcode?code=${QRCode(user, totp)}"></img>
          </td>
        </tr>
        <tr>
          <td>${getResource(rb, "QR.ManualCodeEntry")}</td>
          <td>${totp.toBase32}</td>
        </tr>
        <tr>
          <td>${getResource(rb, "QR.2FAVerificationCode")}</td>
          <td><input name="verification"></input></td>
        </tr>
        <tr>
          <td colspan="2" class="text-align-center">
            <div class="elx-button-holder">
              <div id="totp-complete" class="elx-button totp-button">${getResource(rb, "QR.Confirm")}</div>
              <div id="totp-cancel" class="elx-button totp-button">${getResource(rb, "QR.Cancel")}</div>
            </div>
          </td>
        </tr>
        </table>
        </form>
      """
    }
  }

  /**
    * Look up a resource string, falling back to the key when it is missing.
    */
  def getResource(rb: ResourceBundle, key: String): String =
    // A missing key makes getString throw, so the raw key, such as "QR.Confirm", is shown instead.
    Try(rb.getString(key)).toOption.getOrElse(key)

}
