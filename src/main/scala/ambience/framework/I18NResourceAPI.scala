package ambience
package framework

import java.io.File
import java.net.JarURLConnection
import java.util.{Locale, ResourceBundle}

import scala.jdk.CollectionConverters._
import scala.util.Try

import ambience.api.I18NAPI
import ambience.api.I18NAPI.{Category, Language, Result}
import monix.eval.Task

/**
 * Translations from the resource bundles `i18n/<category>` on the class path (the bundles the `i18n:<category>`
 * names of web pages read), for a language tag such as `fr` or `pt-BR`. Bundles do not change while the server runs,
 * so a result never expires.
 */
object I18NResourceAPI extends I18NAPI {

  final val Dir = "i18n"

  private def loader = getClass.getClassLoader

  /** Base names of the bundles found in the `i18n` folders of the class path (`etl-aws_fr.properties` is `etl-aws`). */
  def availableCategories: Task[Set[Category]] = Task {
    val names = loader.getResources(Dir).asScala.toList.flatMap { url =>
      url.openConnection match {
        case jar: JarURLConnection =>
          jar.getJarFile.entries.asScala.map(_.getName).filter(_.startsWith(Dir + "/")).map(_.stripPrefix(Dir + "/")).toList
        case _ => Try(Option(new File(url.toURI).list).toList.flatten).getOrElse(Nil)
      }
    }
    names.filter(_.endsWith(".properties")).map(n => Category(n.stripSuffix(".properties").takeWhile(_ != '_'))).toSet
  }

  /** Keys of the bundle for the language, falling back to the less specific bundles; a missing bundle gives no keys. */
  def loadTranslations(language: Language, category: Category): Task[Result] = Task {
    val locale = if (language.value.isEmpty) Locale.ROOT else Locale.forLanguageTag(language.value)
    val values = Try(ResourceBundle.getBundle(s"$Dir/${category.value}", locale, loader, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)))
      .map(rb => rb.keySet.asScala.map(k => k -> rb.getString(k)).toMap)
      .getOrElse(Map.empty[String, String])
    Result(language, category, values, Long.MaxValue)
  }
}
