/*
 * Reads two boolean flags from config and registers one AuditAppender implementation with Elixir:
 * the MongoDB appender, the Codex appender, or the nested delegating appender that writes to both.
 * With both flags off it registers nothing and only logs a warning.
 */
package ambience.module.impl

import ambience.codex.CodexAuditAppender
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{MongoDB, MongoDBAuditAppender}
import com.typesafe.config.Config

/** This class initializes one or more possible AuditAppenders.
  *
  *  Two appenders can be registered:
  *
  *  <ol>
  *   <li>MongoDBAuditAppender: write to the database</li>
  *   <li>CodexAuditAppender: write to the logger</li>
  *  </ol>
  */
object AmbienceAuditAppender extends LoggingHelper2 {

  import sourcecode._

  /**
   * Both keys must be present, since getBoolean throws when a key is missing or not a boolean, so
   * nothing is registered.
   */
  def register(config: Config): Unit = {
    val writeToDB     = config.getBoolean("ambience.audit-appender.database")
    val writeToLogger = config.getBoolean("ambience.audit-appender.logger")

    (writeToDB, writeToLogger) match {
      case (true, false) =>
        Elixir.register[AuditAppender, MongoDBAuditAppender]
      case (false, true) =>
        Elixir.register[AuditAppender, CodexAuditAppender]
      case (true, true) =>
        Elixir.register[AuditAppender, DelegatingAuditAppender]
      case (false, false) =>
        log.warn("No audit appender defined")
    }
  }

  class DelegatingAuditAppender(mongoDB: MongoDB) extends AuditAppender {
    /**
     * Both appenders are lazy, so they are built on the first append rather than when this class
     * is constructed.
     */
    lazy val maa = new MongoDBAuditAppender(mongoDB)
    lazy val caa = new CodexAuditAppender
    override def append(access: AuditMessage): Unit = {
      // The database write runs first; if it throws, the logger append is skipped.
      maa.append(access)
      caa.append(access)
      ()
    }
  }
}
