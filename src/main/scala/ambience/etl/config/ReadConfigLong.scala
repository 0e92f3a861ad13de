/*
 * Reads a setting as a BsonInt64; a missing or non-integer setting throws, and ReadConfigStep logs
 * it.
 */
package ambience.etl.config

import ambience.etl.ETLStepType
import com.typesafe.config.{Config, ConfigRenderOptions}
import org.bson._

object ReadConfigLong extends ReadConfigStep {
  val stepType = ETLStepType("config.ReadConfigLong")

  def read(config: Config, path: String): BsonValue = new BsonInt64(config.getLong(path))
}
