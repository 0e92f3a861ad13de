/*
 * Resolves translation keys for a language from the "i18n/simple-sso" resource bundle, answering
 * the reserved keys "i18n-dir" and "i18n-lang" from the language itself.
 */
package ambience.simplesso.server

import java.util.ResourceBundle
import scala.util.Try
import com.alvator.webserver.I18N

object I18NHelper {
  type Lookup = PartialFunction[String, String]
  import com.alvator.webserver.I18N.Language

  def lookup(lang: Language): Lookup = new Lookup {
    val locale: java.util.Locale = I18N.getLocale(lang)
    val rb: ResourceBundle = ResourceBundle.getBundle("i18n/simple-sso", locale)

    override def isDefinedAt(key: String): Boolean =
      key == "i18n-dir" || key == "i18n-lang" || rb.containsKey(key)

    // Keys missing from the bundle still return a "Key … not found" text, so callers must use
    // isDefinedAt to tell them apart.
    override def apply(key: String): String =
      if (key == "i18n-dir") I18N.getDir(lang)
      else if (key == "i18n-lang") lang.value
      else Try(rb.getString(key)).toOption.getOrElse(s"Key $key not found")
  }
}
