/*
 * Groups the nine time-operation step builders into one category: definition lists their step
 * types under Category.time in list order, and register adds each one to the shared registry.
 */
package ambience.etl.timeops

import ambience.etl.Builder
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object TimeCategory extends ETLNodeCategory {
  val all: List[Builder] = List(
    Adjust,
    Max,
    MaxField,
    Min,
    MinField,
    LocalNow,
    PeriodElapsedFromTime,
    ExtractComponent,
    Standardize
  )

  override def definition: ETLStepCategory =
    ETLStepCategory("Category.time", all.map(_.stepType))

  override def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
  }
}
