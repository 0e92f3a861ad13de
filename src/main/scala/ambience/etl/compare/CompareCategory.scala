/*
 * Groups the comparison step builders into one list, builds the category definition from their
 * step types and registers every builder with the step registry, so both stay in step with that
 * list.
 */
package ambience.etl.compare

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder

/** Category of the comparison steps
  */
object CompareCategory extends ETLNodeCategory:
  lazy val all: List[PanelBuilder] = List(
    ArrayContains,
    ArrayContainsField,
    BottomX,
    CompareType,
    Equal,
    LessThan,
    LessThanOrEqual,
    MoreThan,
    MoreThanOrEqual,
    EqualField,
    LessThanField,
    LessThanOrEqualField,
    MoreThanField,
    MoreThanOrEqualField,
    RulesCheckChain,
    RulesCheckField,
    TopX,
  )
  
  /**
   * Step types appear in the same order as in all, so adding a builder there also lists it here.
   */
  override lazy val definition: ETLStepCategory = ETLStepCategory("Category.compare", all
    .map(b => b.stepType))
  
  override def register(): Unit =
    // Registers builders one at a time in list order.
    all.foreach(StepBuilderRegistry.register)
