package com.alvator.arch

import monix.eval.Task
import org.slf4j.{Logger as Slf4jLogger, LoggerFactory}

/** The logger behind LoggingHelper2.log: slf4j, plus LogMessage and timing helpers. */
class Logger(val underlying: Slf4jLogger) {
  def info(msg: => String): Unit = if (underlying.isInfoEnabled) underlying.info(msg)
  def warn(msg: => String): Unit = if (underlying.isWarnEnabled) underlying.warn(msg)
  def debug(msg: => String): Unit = if (underlying.isDebugEnabled) underlying.debug(msg)
  def error(msg: => String): Unit = underlying.error(msg)
  def error(msg: => String, t: Throwable): Unit = underlying.error(msg, t)

  /** Logs the message at the level of its kind; LogMessage.None logs nothing. */
  def apply(lm: LogMessage): Unit = lm match {
    case LogMessage.Error(m)           => error(m)
    case LogMessage.Warn(m)            => warn(m)
    case LogMessage.Info(m)            => info(m)
    case LogMessage.Debug(m)           => debug(m)
    case LogMessage.ErrorEx(m, ex)     => error(m, ex)
    case LogMessage.LogMessageList(ls) => ls.foreach(apply)
    case LogMessage.None               =>
  }

  def infoT(msg: => String): Task[Unit] = Task(info(msg))
  def warnT(msg: => String): Task[Unit] = Task(warn(msg))
  def errorT(msg: => String): Task[Unit] = Task(error(msg))
  def debugT(msg: => String): Task[Unit] = Task(debug(msg))

  def infoElapsedTime[A](msg: String)(t: Task[A]): Task[A] = elapsed(msg, info(_))(t)
  def debugElapsedTimeT[A](msg: String)(t: Task[A]): Task[A] = elapsed(msg, debug(_))(t)

  /** Runs f, logging at debug level how long it took. */
  def debugElapsedTime[A](msg: String)(f: => A): A = {
    val start = System.currentTimeMillis
    try f finally debug(s"$msg took ${System.currentTimeMillis - start}ms")
  }

  private def elapsed[A](msg: String, out: String => Unit)(t: Task[A]): Task[A] =
    Task.defer {
      val start = System.currentTimeMillis
      t.guarantee(Task(out(s"$msg took ${System.currentTimeMillis - start}ms")))
    }
}

trait LoggingMixin {
  def log: Logger
}

/** Mixed in by classes and objects that log: `log` is named by logCategory, the class name unless overridden. */
trait LoggingHelper2 extends LoggingMixin {
  protected def logCategory(): String = getClass.getName.stripSuffix("$")
  lazy val log: Logger = new Logger(LoggerFactory.getLogger(logCategory()))
}

/** LoggingHelper2 whose log has the Task forms (infoT, errorT, ...) used in for-comprehensions. */
trait LoggingHelperT extends LoggingHelper2

/** The older style: bare info/warn/debug/error methods on the class that mixes it in. */
trait LoggingHelper {
  private lazy val logger = new Logger(LoggerFactory.getLogger(getClass.getName.stripSuffix("$")))
  def info(msg: String): Unit = logger.info(msg)
  def warn(msg: String): Unit = logger.warn(msg)
  def debug(msg: String): Unit = logger.debug(msg)
  def error(msg: String): Unit = logger.error(msg)
  def error(msg: String, ex: Throwable): Unit = logger.error(msg, ex)
}

object LoggingHelper {
  sealed trait Level
  case object Info extends Level
  case object Warn extends Level
  case object Debug extends Level
  case object Error extends Level
}

/** A logger with a given name (the logback filters pick "Audit" and "Activity" by name). */
class NamedLogger(name: String) {
  private val logger = LoggerFactory.getLogger(name)
  def info(msg: String): Unit = logger.info(msg)
  def error(msg: String): Unit = logger.error(msg)
}

/** Logging for mains and tools that start without the server's logback.xml: logback's own default (console). */
object DefaultLogging {
  def init(): Unit = LoggerFactory.getILoggerFactory
}
