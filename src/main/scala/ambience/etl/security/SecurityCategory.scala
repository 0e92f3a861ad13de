/*
 * Places the single Keep builder in an ETL category whose definition lists its step type; register
 * adds it to the shared registry.
 */
package ambience.etl.security

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object SecurityCategory extends ETLNodeCategory {
  lazy val all = List(
    Keep
  )

  lazy val definition = ETLStepCategory("Category.security", all.map(builder => builder.stepType))

  def register(): Unit = {
    all.foreach(builder => StepBuilderRegistry.register(builder))
  }

}
