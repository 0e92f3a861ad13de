/*
 * Groups the date steps into one ETL category, registering each builder and listing their step
 * types in its definition.
 */
package ambience.etl.dateops

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object DateCategory extends ETLNodeCategory {

  val all: List[Builder] = List(
    AddSubtract,
    AddSubtractField,
    Adjust,
    AgeInYears,
    DateDiffField,
    DateDiffsField,
    FirstLast,
    Format,
    Max,
    MaxField,
    Min,
    MinField,
    PeriodElapsedFromDate,
    ExtractComponent,
    Standardize,
    Today
  )

  override def register(): Unit =
    all foreach StepBuilderRegistry.register

  /**
   * A def, so the definition is rebuilt on each call, with step types in the order of all.
   */
  override def definition: ETLStepCategory = ETLStepCategory("Category.date", all.map(_.stepType))

}
