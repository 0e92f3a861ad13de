/*
 * Defines an asynchronous translation service as Monix Tasks: it lists the available categories
 * and loads one key-to-value translation map for each language and category, together with an
 * expireAt number.
 */
package ambience.api

import ambience.api.I18NAPI.{Category, Language, Result}
import monix.eval.Task

trait I18NAPI {

  /**
    * Get Available Language-Categories
    */
  def availableCategories: Task[Set[Category]]

  /**
    * Load translations for given [[Language]] and [[Category]].
    */
  def loadTranslations(language: Language, category: Category): Task[Result]

}

object I18NAPI {

  /**
   * Language and Category are distinct value classes over String, so passing one where the other
   * is expected fails to compile.
   */
  final case class Language(val value: String) extends AnyVal
  final case class Category(val value: String) extends AnyVal

  final case class Result(
      language: Language,
      category: Category,
      // key -> value
      values: Map[String, String],
      expireAt: Long
  )
}
