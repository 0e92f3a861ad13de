/*
 * Groups six step builders into the data category, whose definition lists their step types in the
 * same order as the builder list.
 */
package ambience.etl.data

import ambience.etl.serverui.PanelBuilder
import ambience.etl._

/**
 * All ETL Step Types of the data category.
 */
object DataCategory extends ETLNodeCategory {

  private val all: List[PanelBuilder] = List(
    SeedTrials,
    GenerateSummaryReport,
    MakeBin,
    Encode,
    Decode,
    MakeBins,
  )

  override val definition: ETLStepCategory = ETLStepCategory(
    name = "Category.data",
    supportedSteps = all.map(_.stepType),
  )

  /**
   * Passes each builder to the registry in that same list order.
   */
  override def register(): Unit = all.foreach(StepBuilderRegistry.register)

}
