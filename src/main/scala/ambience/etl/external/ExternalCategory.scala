/*
 * Defines the external category with one step builder, listed in its definition and passed to the
 * registry.
 */
package ambience.etl.external

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

/**
 * All ETL Step Types of the external category.
 */
object ExternalCategory extends ETLNodeCategory {

  /**
   * Lazy, so it is built on first use by definition or register, not when the object is created.
   */
  lazy val all = List(RunCommand)

  lazy val definition: ETLStepCategory = ETLStepCategory(
    name = "Category.external",
    supportedSteps = all.map(_.stepType),
  )

  def register(): Unit = all.foreach(StepBuilderRegistry.register)

}
