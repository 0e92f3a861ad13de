/*
 * Chooses which ActivityLog implementation to register with Elixir from two boolean config flags:
 * database only, logger only, or both through DelegatingActivityLog. With neither flag set it
 * registers nothing and only logs a warning.
 */
package ambience
package module
package impl

import ambience.codex.CodexActivityLog
import ambience.framework.{ActivityLog, MongoDBActivityLog}
import com.alvator.arch.Elixir
import com.typesafe.config.Config

object AmbienceActivityLog
  extends com.alvator.arch.LoggingHelper2
{
  def register(config: Config): Unit =
  {
    // Both keys must be present; Config.getBoolean throws if one is missing or not a boolean.
    val writeToDB     = config.getBoolean("ambience.activity-appender.database")
    val writeToLogger = config.getBoolean("ambience.activity-appender.logger")

    (writeToDB, writeToLogger) match
    {
      case (true, false) => Elixir.register[ActivityLog, MongoDBActivityLog]
      case (false, true) => Elixir.register[ActivityLog, CodexActivityLog]
      case (true, true)  => Elixir.register[ActivityLog, DelegatingActivityLog]
      case _             => log.warn("No audit appender defined")
    }
  }
}
