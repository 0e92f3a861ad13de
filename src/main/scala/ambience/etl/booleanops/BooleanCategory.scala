/*
 * Groups the twelve boolean ETL steps under the "Category.boolean" category and registers each one
 * with the shared step builder registry.
 */
package ambience.etl.booleanops

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object BooleanCategory extends ETLNodeCategory:
  override def definition: ETLStepCategory =
    ETLStepCategory("Category.boolean", all.map(_.stepType))

  override def register(): Unit = all.foreach(StepBuilderRegistry.register)

  /**
   * This one list supplies both the category's step types and the registrations, so the two always
   * match.
   */
  private lazy val all = List(
    AndOperation,
    BitsToInteger,
    Describe,
    Discard,
    EitherOperation,
    Exists,
    NotOperation,
    OrOperation,
    Retain,
    Simulate,
    SumTrues,
    XOrOperation
  )
