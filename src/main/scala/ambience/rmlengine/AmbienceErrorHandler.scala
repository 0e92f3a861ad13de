/*
 * Routes engine error, warning and info callbacks to this class's logger; user errors log at error
 * level with a prefix, and progress updates are discarded.
 */
package ambience.rmlengine

import com.alvator.arch.{IErrorHandler, LoggingHelper2}

class AmbienceErrorHandler extends IErrorHandler with LoggingHelper2 {

  override def error(msg: String): Unit = log.error(msg)

  override def error(msg: String, t: Throwable): Unit = log.error(msg, t)

  override def userError(msg: String): Unit = log.error(s"User error: $msg")

  override def warn(msg: String): Unit = log.warn(msg)

  override def info(msg: String): Unit = log.info(msg)

  override def setProgress(s: String): Unit = {}
}
