/*
 * Registers the chore step builder and its translations, and defines a category listing that
 * step's type.
 */
package ambience.etl.chore

import ambience.etl.*

object ChoreCategory extends ETLNodeCategory:

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register(_))
    StepBuilderRegistry.addI18N("etl-chore")

  lazy val all: List[RunJobStep.type] =
    List(
      RunJobStep
    )

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.chore", all.map(_.stepType))
