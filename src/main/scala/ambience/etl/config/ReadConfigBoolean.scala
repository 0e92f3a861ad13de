/*
 * Reads the setting at a path as a BsonBoolean; ReadConfigStep logs a missing or non-boolean
 * setting.
 */
package ambience.etl.config

import ambience.etl.ETLStepType
import com.typesafe.config.{Config, ConfigRenderOptions}
import org.bson._

object ReadConfigBoolean extends ReadConfigStep {
  val stepType = ETLStepType("config.ReadConfigBoolean")

  def read(config: Config, path: String): BsonValue = BsonBoolean.valueOf(config.getBoolean(path))
}
