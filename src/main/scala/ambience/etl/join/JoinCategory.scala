/*
 * Bundles the join step builders into one category that can describe and register them.
 */
package ambience.etl.join

import ambience.etl.{ ETLNodeCategory, ETLStepCategory, StepBuilderRegistry }

object JoinCategory extends ETLNodeCategory:
  lazy val all = CrossJoin :: FullJoin :: InnerJoin ::
    LeftJoin :: OuterJoin :: Nil

  /**
   * Built lazily from all on first access, so its step types keep that list's order.
   */
  lazy val definition = ETLStepCategory(
    name = "Category.join",
    supportedSteps = all.map(_.stepType)
  )

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
