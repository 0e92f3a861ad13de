/*
 * Provides an implicit Monix scheduler on the global pool whose uncaught exceptions are logged as
 * errors via SLF4J.
 */
package ambience

import monix.execution.{Scheduler, UncaughtExceptionReporter}
import org.slf4j.LoggerFactory

object SystemScheduler {

  private val reporter: UncaughtExceptionReporter = UncaughtExceptionReporter { (ex: Throwable) =>
    // The logger is looked up again on each reported exception.
    val logger: org.slf4j.Logger = LoggerFactory.getLogger("ambience.SystemScheduler")
    logger.error("Uncaught exception", ex)
  }

  implicit val global: Scheduler = Scheduler(Scheduler.global, reporter)

}
