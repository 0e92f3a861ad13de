/*
 * Bundles BooleanFilter and MandatoryFilter as one category: definition lists their step types,
 * and register enrolls each in StepBuilderRegistry.
 */
package ambience.etl.filter

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object FilterCategory extends ETLNodeCategory {
  lazy val all: List[Builder] = List(BooleanFilter, MandatoryFilter)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.filter", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
