/*
 * Groups the float step builders into one node category. `all` lists each builder once,
 * `definition` takes the category's step types from those builders in list order, and `register`
 * hands every builder to the shared registry.
 */
package ambience.etl.number.floatops

import ambience.etl.number.floatops.RetainSteps._
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder

object FloatCategory extends ETLNodeCategory {

  lazy val all: List[PanelBuilder] = List(
    Accumulate,
    Add,
    AddField,
    AverageMerge,
    AverageRetain,
    Divide,
    DivideField,
    Max,
    MaxField,
    MaxMerge,
    MaxRetain,
    MedianMerge,
    MedianRetain,
    Min,
    MinField,
    MinMerge,
    MinRetain,
    Multiply,
    MultiplyField,
    Percent,
    ProductMerge,
    ProductRetain,
    Remainder,
    RemainderField,
    RoundDown,
    RoundDownField,
    RoundHalfDown,
    RoundHalfDownField,
    RoundHalfEven,
    RoundHalfEvenField,
    RoundHalfUp,
    RoundHalfUpField,
    RoundUp,
    RoundUpField,
    StandardDeviationPopulationMerge,
    StandardDeviationPopulationRetain,
    StandardDeviationSampleMerge,
    StandardDeviationSampleRetain,
    Subtract,
    SubtractField,
    SumMerge,
    SumRetain,
    ToCeiling,
    ToFloor,
    VarianceSampleMerge,
    VarianceSampleRetain,
    VariancePopulationMerge,
    VariancePopulationRetain
  )

  /**
   * Step types come from the builders themselves, so a builder added to `all` is listed here with
   * no other change.
   */
  override lazy val definition = ETLStepCategory("Category.float", all.map { panel => panel.stepType })

  override def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
