/*
 * Reads queue-manager timing settings from the ambience.queue.manager section of the Config
 * supplied by get, and defines a default priority and job exceptions under one base class.
 */
package ambience
package queue

import scala.concurrent.duration._

import com.alvator.arch.Elixir.get
import com.typesafe.config.Config

object QueueManager {
  lazy val config = get[Config].getConfig("ambience.queue.manager")

  /**
   * getDuration converts units, so a setting of "2s" yields 2000 as a Long.
   */
  lazy val waitTimeoutMs = config.getDuration("wait-timeout", MILLISECONDS)
  lazy val runLaterPollIntervalMs =
    config.getDuration("run-later-poll-interval", MILLISECONDS)
  lazy val waitTimeoutPollIntervalMs =
    config.getDuration("wait-timeout-poll-interval", MILLISECONDS)

  val DefaultPriority = 5

  /**
   * Abstract, so callers can catch every job failure with one clause.
   */
  abstract class JobException(msg: String) extends Exception(msg)

  class WaitTimeoutException(msg: String) extends JobException(msg)
  class JobTimeoutException(msg: String) extends JobException(msg)
  class JobDeletedException(msg: String) extends JobException(msg)
  class JobFailedException(msg: String) extends JobException(msg)
  class JobCancelledException(msg: String) extends JobException(msg)
}
