/*
 * Chooses which result endpoint builders are offered, lists their step types as the category
 * definition and registers the same builders.
 */
package ambience.etl.result

import ambience.etl._
import ambience.module.ModuleControl
import com.alvator.arch.Elixir

object ResultCategory extends ETLNodeCategory {
  lazy val all = List[Builder](DashboardEndpoint, DatasetEndpoint, HttpEndpoint,
    OrgChartEndpoint, RedirectEndpoint, ValidationEndpoint)
  lazy val repertoireSubset = List[Builder](HttpEndpoint, RedirectEndpoint, ValidationEndpoint)
  /**
   * Read once, on first use; without isAmbience only the three repertoireSubset builders apply.
   */
  lazy val availableSteps = if (Elixir.get[ModuleControl].isAmbience) all else repertoireSubset
  lazy val definition = ETLStepCategory("Category.result", availableSteps.map(_.stepType))

  def register(): Unit =
    availableSteps.foreach(StepBuilderRegistry.register)
}
