/*
 * Renders the sub-configuration at a path as concise JSON and parses that into a BsonDocument; a
 * non-object setting throws, and ReadConfigStep logs it.
 */
package ambience.etl.config

import ambience.etl.ETLStepType
import com.typesafe.config.{Config, ConfigRenderOptions}
import org.bson._

object ReadConfigObject extends ReadConfigStep {
  val stepType = ETLStepType("config.ReadConfigObject")

  def read(config: Config, path: String): BsonValue = BsonDocument.parse(config.getConfig(path).root.render(ConfigRenderOptions.concise))
}
