/*
 * Groups the config-reading and state steps into one ETL category. It registers each builder with
 * StepBuilderRegistry and builds the category definition from their step types. Config reads are
 * limited to paths under the prefixes in the system config's elixir.data.config.readable list.
 */
package ambience.etl.config

import scala.jdk.CollectionConverters._
import com.alvator.arch.{Elixir, SystemConfig}
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder

object ConfigCategory extends ETLNodeCategory {

  /**
   * Loaded on first use, so SystemConfig must be obtainable by Elixir when canRead first runs.
   */
  lazy val Readable: List[String] =
    Elixir
      .get[SystemConfig]
      .config
      .getConfig("elixir.data.config")
      .getStringList("readable")
      .asScala
      .toList

  lazy val all: List[PanelBuilder] = List(ReadConfigBoolean, ReadConfigInt, ReadConfigLong, ReadConfigObject, ReadConfigString, ReadState, WriteState)

  def register(): Unit =
    all foreach StepBuilderRegistry.register

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.config", all.map(_.stepType))

  // A path is readable when it starts with one of the configured readable prefixes.
  def canRead(path: String): Boolean = Readable.exists(path.startsWith)

}
