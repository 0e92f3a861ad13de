/*
 * Logging mixin that prefixes messages with DaemonConfig.systemId and offers Task-returning
 * variants; info and debug stay silent unless DaemonConfig.isDebug holds.
 */
package ambience.etl.daemon

import com.alvator.arch.LoggingHelper2
import monix.eval.Task

trait DaemonLogger extends LoggingHelper2 {

  def isDebug: Boolean = DaemonConfig.isDebug

  def logInfoT(msg: String): Task[Unit] = Task.apply(logInfo(msg))

  /**
   * Task.now, used here and below, runs its argument at once, so these variants log when the Task
   * is built, unlike logInfoT, which logs only when the Task is run.
   */
  def infoT(msg: String): Task[Unit] = Task.now(info(msg))

  def warnT(msg: String): Task[Unit] = Task.now(warn(msg))

  def errorT(msg: String): Task[Unit] = Task.now(error(msg))

  def debugT(msg: String): Task[Unit] = Task.now(debug(msg))

  def logInfo(msg: String): Unit = log.info(msg)

  def info(msg: String): Unit = if (isDebug) log.info(s"${DaemonConfig.systemId} $msg")

  def warn(msg: String): Unit = log.warn(s"${DaemonConfig.systemId} $msg")

  def error(msg: String): Unit = log.error(s"${DaemonConfig.systemId} $msg")

  def debug(msg: String): Unit = if (isDebug) log.info(s"${DaemonConfig.systemId} $msg")

}
