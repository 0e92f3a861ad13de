/*
 * Reads a setting as a BsonInt32; a missing or non-integer setting throws, and ReadConfigStep logs
 * it.
 */
package ambience.etl.config

import ambience.etl.ETLStepType
import com.typesafe.config.{Config, ConfigRenderOptions}
import org.bson._

object ReadConfigInt extends ReadConfigStep {
  val stepType = ETLStepType("config.ReadConfigInt")

  def read(config: Config, path: String): BsonValue = new BsonInt32(config.getInt(path))
}
