/*
 * Gathers the twelve array-reduce step objects in one list, from which both the category
 * definition and builder registration are derived.
 */
package ambience.etl.array.reduce

import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLStepCategory, ETLStepType, StepBuilderRegistry}
import com.alvator.arch.LoggingHelper2

object ArrayReduceCategory extends ETLNodeCategory {

  private lazy val all:List[PanelBuilder with LoggingHelper2] = List(
    Average,
    Concat,
    Count,
    First,
    Last,
    Max,
    Median,
    Min,
    StandardDeviation,
    Sum,
    SumDecimal,
    Variance
  )

  /**
   * Step types keep the list's order.
   */
  override def definition: ETLStepCategory = ETLStepCategory("Category.array.reduce", all.map(_.stepType))

  /**
   * Each call passes every step to the registry again.
   */
  override def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
