/*
 * Lazily reads the Mongo retry count and delay from the Config obtained via Elixir, converting the
 * delay to a Scala duration.
 */
package ambience.framework

import com.alvator.arch.Elixir
import com.typesafe.config.Config

import scala.jdk.DurationConverters.JavaDurationOps

object MongoDBConstants {

  lazy val config: Config = Elixir.get[Config]

  lazy val RetryCount: Int = config.getInt ("elixir.mongo.retry-count")

  lazy val RetryDelay = config.getDuration("elixir.mongo.retry-delay").toScala

}
