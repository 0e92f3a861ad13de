/*
 * Reads a setting as a BsonString; a missing setting throws, and ReadConfigStep logs it, leaving
 * the records unchanged.
 */
package ambience.etl.config

import ambience.etl.ETLStepType
import com.typesafe.config.{Config, ConfigRenderOptions}
import org.bson._

object ReadConfigString extends ReadConfigStep {
  val stepType = ETLStepType("config.ReadConfigString")

  def read(config: Config, path: String): BsonValue = new BsonString(config.getString(path))
}
