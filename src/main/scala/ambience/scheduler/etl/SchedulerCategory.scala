/*
 * Groups six scheduler step builders into one ETL category and registers each of them, plus the
 * "scheduler-etl" translations.
 */
package ambience.scheduler.etl

import com.alvator.arch.SystemConfig
import com.alvator.arch.Elixir._

import ambience.etl._

object SchedulerCategory extends ETLNodeCategory {

  val systemConfig: SystemConfig = get[SystemConfig]

  lazy val all: List[Builder] = List(
    DisableTrigger, EnableTrigger, HourCounter, ResetInProgress, GetTrigger, GetStatus
  )

  /**
   * Built from all, so adding a builder there also adds its step type here.
   */
  lazy val definition =
    ETLStepCategory("Category.scheduler", all.map(builder => builder.stepType))

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("scheduler-etl")
  }

}
