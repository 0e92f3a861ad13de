/*
 * Exposes the constant field name SecretField, set to "totp-2fa", for shared use.
 */
package ambience.identity

import com.alvator.arch.LoggingHelper2

object SecretHandler extends LoggingHelper2 {
  val SecretField = "totp-2fa"
}
