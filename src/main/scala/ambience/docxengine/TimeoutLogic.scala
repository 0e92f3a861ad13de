/*
 * Runs a DocX render under a time limit and logs the elapsed time. The limit comes first from the
 * request parameters, then from the processor's own parameters with placeholders filled from the
 * request, and otherwise from the configured default.
 */
package ambience.docxengine

import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.opc.docprocessor.Processor
import com.typesafe.config.Config
import monix.eval.Task

import scala.concurrent.duration._

object TimeoutLogic extends LoggingHelper2 {
  /**
   * Read from configuration on first use and truncated to whole seconds.
   */
  lazy val DefaultTimeout: FiniteDuration = FiniteDuration(
    Elixir.get[Config].getDuration("ambience.docx-engine.default-timeout").toSeconds, SECONDS)

  def runWithTimeout[T](p: Processor, params: Map[String, String], path: String)(inner: => Task[T]): Task[T] = {
    for {
      // Taking the time inside a Task measures from when the render runs, not from when it is
      // built.
      start <- Task { System.currentTimeMillis() }
      reply <- inner.timeout(getTimeoutDuration(p, params, path))
      _ <- Task { log.info(s"DocX Report $path render completed in ${System.currentTimeMillis() - start}ms") }
    } yield reply
  }

  def getTimeoutDuration(p: Processor, params: Map[String, String], path: String): FiniteDuration = {
    // Lazy, so the processor is queried only when neither request key is present.
    lazy val fallback = Option(p.getParameterValue("elx-end-timeout")).
      orElse(Option(p.getParameterValue("elx.end.timeout"))).
      map(Template(_).substitute(params.lift))

    val ret: FiniteDuration = params.get("elx-end-timeout").
      orElse(params.get("elx.end.timeout").orElse(fallback)).
      map { timeoutSecs =>
        // For example "30" gives 30 seconds, while "30s" is not an integer and falls back to the
        // default.
        timeoutSecs.toIntOption match {
          case Some(secs) => FiniteDuration(secs, SECONDS)
          case _ =>
            log.warn(s"Cannot parse elx.end.timeout $timeoutSecs as an integer, using default ${DefaultTimeout.toSeconds} secs")
            DefaultTimeout
        }
      }.getOrElse(DefaultTimeout)
    log.info(s"Rendering docx report $path with timeout ${ret.toSeconds} seconds")
    ret
  }
}
