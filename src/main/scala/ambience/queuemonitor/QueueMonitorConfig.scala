/*
 * Lazily reads fetch-limit from the ambience.modules.queue-monitor section of the Config obtained
 * from Elixir, on first access.
 */
package ambience.queuemonitor

import com.typesafe.config.Config

import com.alvator.arch.Elixir

object QueueMonitorConfig {

  lazy val fetchLimit: Int = queuemonitorConfig.getInt("fetch-limit")

  private lazy val config: Config = Elixir.get[Config]

  private lazy val queuemonitorConfig: Config = config.getConfig("ambience.modules.queue-monitor")
}
