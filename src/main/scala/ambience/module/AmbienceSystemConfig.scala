/*
 * Wraps a Typesafe Config as a SystemConfig whose execution context is Monix's global scheduler.
 */
package ambience
package module

import com.typesafe.config.Config
import com.alvator.arch.SystemConfig
import monix.execution.Scheduler

class AmbienceSystemConfig(val config: Config) extends SystemConfig {
  lazy val exeCxt: Scheduler = Scheduler.global
  val info = "AmbienceSystemConfig"
}
