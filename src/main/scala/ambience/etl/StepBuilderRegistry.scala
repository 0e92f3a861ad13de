package ambience.etl

import ambience.etl.serverui.PanelBuilder

import scala.collection.concurrent.TrieMap

/** The builders of the step types, by type; filled by each category's register() at start. */
object StepBuilderRegistry {
  private val builders = TrieMap.empty[ETLStepType, Builder]
  private val bundles = TrieMap.empty[String, Unit]

  def register(b: Builder): Unit = builders.put(b.stepType, b)

  /** Names an i18n bundle that holds the labels of registered steps. */
  def addI18N(bundle: String): Unit = bundles.put(bundle, ())

  def getBuilder(t: ETLStepType): Option[Builder] = builders.get(t)

  def getPanelBuilder(t: ETLStepType): Option[PanelBuilder] = builders.get(t).collect { case p: PanelBuilder => p }

  def stepTypes: Set[ETLStepType] = builders.keySet.toSet

  def i18nBundles: List[String] = bundles.keys.toList.sorted
}
