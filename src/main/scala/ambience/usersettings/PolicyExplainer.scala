/*
 * Turns a password policy check's result into text in the user's language: the failure code, or
 * Ok, picks a bundle key, and the configured policy's limits and symbol sets fill its
 * placeholders.
 */
package ambience.usersettings

import com.alvator.webserver.I18N

import java.util.ResourceBundle
import scala.util.Try

/** The text, in the user's language, of a password policy check's result (bundle i18n/user-settings). */
object PolicyExplainer {
  def apply(language: I18N.Language, result: Either[Int, _]): String = {
    val rb  = Try(ResourceBundle.getBundle("i18n/user-settings", I18N.getLocale(language))).toOption
    val key = result.fold(code => s"Policy.$code", _ => "Policy.Ok")
    val p   = IdentityConfig.passwordPolicy
    // A missing bundle or key falls back to the key itself, so Left(3) without a bundle shows
    // "Policy.3".
    val text = rb.flatMap(b => Try(b.getString(key)).toOption).getOrElse(key)
    text.replace("{minLength}", p.minLength.toString).replace("{maxLength}", p.maxLength.toString)
      .replace("{symbols}", p.mustHaveSymbolSet).replace("{badSymbols}", p.mustNotHaveSymbolSet)
      .replace("{count}", p.differentPasswordCount.toString)
  }
}
