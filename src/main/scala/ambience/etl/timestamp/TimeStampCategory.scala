/*
 * Gathers the fourteen timestamp step builders into one category: definition publishes their step
 * types under Category.timestamp in list order, and register adds each builder to the shared
 * registry.
 */
package ambience.etl.timestamp

import ambience.etl.Builder
import ambience.etl._

object TimeStampCategory extends ETLNodeCategory {
  val all: List[Builder] = List(
    AddSubMillis,
    DiffMs,
    EarlierLater,
    LocalDiffDays,
    LocalExtract,
    LocalFirstLast,
    LocalFormat,
    Now,
    ParseString,
    ToLocalDate,
    ToLocalTime,
    ZoneDiffDays,
    ZoneExtract,
    ZoneFieldExtract
  )

  override def definition: ETLStepCategory =
    ETLStepCategory("Category.timestamp", all.map(_.stepType))

  override def register(): Unit = {
    all.foreach(c => StepBuilderRegistry.register(c))
  }
}
