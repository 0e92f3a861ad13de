/*
 * Groups the long-number step builders into one category, whose definition lists their step types
 * and whose register call adds each builder to the shared registry.
 */
package ambience.etl.number.longops

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.number.longops
import ambience.etl.number.longops.RetainSteps.{MaxRetain, MinRetain, ProductRetain, SumRetain}
import ambience.etl.serverui.PanelBuilder

object LongCategory extends ETLNodeCategory {
  /**
   * This order sets both the step-type order in the definition and the order of registration.
   */
  lazy val all: List[PanelBuilder] = List[PanelBuilder](Accumulate, Add, AddField, longops.Divide,
    DivideField, Max, MaxField, MaxMerge, MaxRetain, Min, MinField, MinMerge, MinRetain, Multiply,
    MultiplyField, ProductMerge, ProductRetain, Remainder, RemainderField, Subtract, SubtractField,
    SumMerge, SumRetain)

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.long", all.map(_.stepType))

  /**
   * Registers every builder in the list, one call each.
   */
  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
