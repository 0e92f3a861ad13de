/*
 * Lists the integer step builders and exposes them two ways: as a step category keyed by each
 * builder's step type, and as entries in StepBuilderRegistry.
 */
package ambience.etl.number.integerops

import ambience.etl.number.integerops.RetainSteps.{MaxRetain, MinRetain, ProductRetain, SumRetain}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

/**
  * Register all step builders in the ETLNodeCategory.register method.
  */
//noinspection TypeAnnotation
object IntegerCategory extends ETLNodeCategory {
  /**
   * The order here fixes the order of step types in definition; the retain builders come from
   * RetainSteps.
   */
  lazy val all: List[PanelBuilder] = List(
    Accumulate,
    Add,
    AddField,
    AddFields,
    Divide,
    DivideField,
    DivideRemainderField,
    DivideSeparateField,
    Max,
    MaxField,
    MaxMerge,
    MaxRetain,
    Min,
    MinField,
    MinMerge,
    Random,
    MinRetain,
    Multiply,
    MultiplyField,
    ProductMerge,
    ProductRetain,
    Remainder,
    RemainderField,
    Subtract,
    SubtractField,
    SumMerge,
    SumRetain
  )
  lazy val definition: ETLStepCategory = ETLStepCategory("Category.integer", all.map(panel => panel.stepType))

  /**
   * Nothing reaches StepBuilderRegistry until this runs; it also forces the lazy list on first
   * use.
   */
  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
  }
}
