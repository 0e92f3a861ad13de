/*
 * Groups the XML step builders into one category listing their step types, and registers each
 * builder with the shared registry.
 */
package ambience.etl.xml

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object XMLCategory extends ETLNodeCategory {
  lazy val all: List[Builder] = List(XMLReader, XMLTreeReader, XSLTProcessor)

  lazy val definition: ETLStepCategory =
    ETLStepCategory(
      "Category.xml",
      all map (_.stepType))

  def register(): Unit = all foreach StepBuilderRegistry.register
}
