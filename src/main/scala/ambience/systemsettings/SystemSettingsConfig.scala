/*
 * Lazily reads the system-settings block from the application config, turns the values of its
 * panels map into a two-space-indented JSON array, and checks whether an Azure blob store factory
 * key exists, exposing both as strings in one lookup map.
 */
package ambience
package systemsettings

import scala.util.Try

import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.typesafe.config._
import io.circe.syntax._

object SystemSettingsConfig extends LoggingHelper2 {

  // ##
  // ## The System Settings configuration
  // ##
  lazy val ss = Elixir.get[Config].getConfig("ambience.system-settings")

  // ##
  // ## The configured panels
  // ##
  lazy val panels = ConfigUtil.getStringMap(ss, "panels").values.toList

  lazy val panelsJson = panels.asJson.spaces2

  /**
   * Try turns a missing or non-string key into false instead of an exception.
   */
  lazy val isAzureInstalled = 
    Try(Elixir.get[Config]
               .getString("ambience.binary-store.factory.azure-blob")).isSuccess

  /**
   * Both values are strings, so the flag appears as "true" or "false".
   */
  lazy val lookup = 
    Map("elx-panels" -> panelsJson,
        "has-azure"  -> s"$isAzureInstalled",
    )
}
