/*
 * Groups the decimal step builders into one category. all lists the builders, definition names the
 * category Category.decimal with their step types in list order, and register hands each builder
 * to StepBuilderRegistry.
 */
package ambience.etl.number.decimalops
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object DecimalCategory extends ETLNodeCategory {

  /**
   * Built on first use. The order here sets the order of step types in definition, and each Merge
   * step sits next to its RetainSteps counterpart where the list has one.
   */
  lazy val all: List[PanelBuilder] =
    List(
      Accumulate,
      Add,
      AddField,
      AverageMerge,
      RetainSteps.AverageRetain,
      Divide,
      DivideField,
      Max,
      MaxField,
      MaxMerge,
      RetainSteps.MaxRetain,
      MedianMerge,
      RetainSteps.MedianRetain,
      Min,
      MinField,
      MinMerge,
      RetainSteps.MinRetain,
      Multiply,
      MultiplyField,
      Percent,
      ProductMerge,
      RetainSteps.ProductRetain,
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
      RetainSteps.StandardDeviationPopulationRetain,
      StandardDeviationSampleMerge,
      RetainSteps.StandardDeviationSampleRetain,
      Subtract,
      SubtractField,
      SumMerge,
      RetainSteps.SumRetain,
      ToCeiling,
      ToFloor,
      VarianceSampleMerge,
      RetainSteps.VarianceSampleRetain,
      VariancePopulationMerge,
      RetainSteps.VariancePopulationRetain
    )

  lazy val definition: ETLStepCategory = ETLStepCategory(
    "Category.decimal",
    all.map(_.stepType)
  )

  /**
   * Registers every builder in all, one at a time, in list order.
   */
  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

}
