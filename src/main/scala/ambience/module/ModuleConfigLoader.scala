/*
 * Builds a ModuleList from the project config's modules section by decoding each entry into a
 * ModuleConfig, keyed by the entry's name.
 */
package ambience.module

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.util.ConfigUtil.ConfigMap
import io.circe.generic.auto._

import ambience.module.ProjectConfig._

object ModuleConfigLoader extends LoggingHelper2 {

  def apply(projectConfig: ProjectConfig): ModuleList = {
    val tuples = ConfigUtil.getConfigMap(projectConfig.pc, "modules")

    val map: ConfigMap[ModuleConfig] = tuples.flatMap {
      case (k, v) =>
        ConfigUtil.decode[ModuleConfig](v) match {
          case Right(mc) =>
            Some(k -> mc)
          // The decode error is dropped and only the key is logged, so a malformed entry is left
          // out without stopping the others from loading.
          case Left(_) =>
            log.info(s"Cannot load module config for $k")
            None

        }
    }
    ModuleList(map)
  }
}
