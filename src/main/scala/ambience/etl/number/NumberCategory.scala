/*
 * Groups the Describe, Log10 and LogN panel builders under one number step category and registers
 * each builder.
 */
package ambience.etl.number

import ambience.etl._
import ambience.etl.serverui.PanelBuilder

object NumberCategory extends ETLNodeCategory {
  lazy val all: List[PanelBuilder] = List(Describe, Log10, LogN)
  lazy val definition = ETLStepCategory("Category.number", all.map(_.stepType))

  def register() = all.foreach(StepBuilderRegistry.register)
}
