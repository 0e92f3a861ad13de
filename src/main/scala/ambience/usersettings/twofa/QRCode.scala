package ambience
package usersettings
package twofa

import java.net.URLEncoder

import ambience.module.UserDB.User

/**
  * Generate url for QR code
  */
object QRCode {

  /**
    * generate QR code url for user
    *
    * @param user user
    * @param totp TOTP secret
    * @return url
    */
  def apply(user: User, totp: TOTPSecret): String = {
    val plain =
      s"otpauth://totp/NovaPortal:${user.name}?secret=${totp.toBase32}&issuer=NovaPortal"
    // The whole otpauth URI is percent-encoded so it can travel as the value of the "code" query
    // parameter.
    URLEncoder.encode(plain, "UTF-8")
  }
}
