/*
 * Bounds report rendering and data-source generation with Monix timeouts and logs how long each
 * successful run took. Each runWithTimeout overload gets its limit from the matching
 * getTimeoutDuration. That method reads elx-end-timeout or elx.end.timeout first from the caller's
 * params, then from the report's or data source's declared default, and otherwise uses
 * DefaultTimeout. Declared defaults are template-substituted with params before being parsed as
 * whole seconds, and unparsable text also yields DefaultTimeout.
 */
package ambience.rmlengine

import ambience.api.ReportEngine.TemplatePath
import ambience.dsengine.CancelHelper
import com.alvator.arch.Elixir.get
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.data2.IDataSource
import com.alvator.report2.raw.model.RawReport
import com.typesafe.config.Config
import monix.eval.Task

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

object TimeoutLogic extends LoggingHelper2 {
  /**
   * Read from config on first use and truncated to whole seconds, so a configured 1500ms becomes 1
   * second.
   */
  lazy val DefaultTimeout =
    FiniteDuration(
      get[Config].getDuration("ambience.rml-engine.default-timeout").toSeconds,
      SECONDS
    )

  /**
    * @return The result of executing inner, or a failed Task if a timeout
    *         occurs
    */
  def runWithTimeout[T](
    rml: TemplatePath,
    report: RawReport,
    params: Map[String, String]
  )(inner: => Task[T]): Task[T] = {
    for {
      // Reading the clock inside a Task starts timing when the Task runs, not when it is built.
      start <- Task(System.currentTimeMillis())
      // When the limit passes the Task fails, and the later steps, including the completion log,
      // are skipped.
      reply <- inner.timeout(getTimeoutDuration(report, params))
      _ <- Task(
        log.info(
          s"RML Report $rml render completed in " +
            s"${System.currentTimeMillis() - start}ms"
        )
      )
    } yield reply
  }

  def runWithTimeout[T](dsName: String, ds: IDataSource, params: Map[String, String])
    (inner: => T)
  : Task[T] =
    for {
      start <- Task(System.currentTimeMillis())
      // The by-name inner is handed to CancelHelper.blocking, and the resulting Task is bounded by
      // the data source's timeout.
      reply <-
        CancelHelper.blocking(inner).timeout(getTimeoutDuration(ds, params))
      _ <- Task(
        log.info(
          s"DS $dsName generate completed in " +
            s"${System.currentTimeMillis() - start}ms"
        )
      )
    } yield reply

  /**
    * Lookup report parameters `elx-end-timeout` and (also supported)
    * `elx.end.timeout` to determine this report's timeout.
    *
    * Param takes highest precedence, falling back to the report's declared
    * default value for the parameter.
    */
  def getTimeoutDuration(
    report: RawReport,
    params: Map[String, String]
  ) = {
    // Lazy, so the report is queried only when params carry neither key; the hyphenated name wins
    // over the dotted one, and the found value is template-substituted with params.
    lazy val fallback = Option(report.getParameterValue("elx-end-timeout")) orElse
      Option(report.getParameterValue("elx.end.timeout")) map
      (s => Template(s).substitute(params.lift))
    // orElse and map share precedence and associate left, so the parse applies to whichever source
    // supplied the value: "30" gives 30 seconds, while "abc" logs a warning and gives
    // DefaultTimeout.
    val ret = (
      params get "elx-end-timeout" orElse (params get "elx.end.timeout") orElse
        fallback map { timeoutSecs =>
          timeoutSecs.toIntOption match {
            case Some(secs) => FiniteDuration(secs, SECONDS)

            case _ =>
              log.warn(
                s"Cannot parse elx.end.timeout " +
                  s"$timeoutSecs as an integer, using default ${DefaultTimeout.toSeconds} secs"
              )
              DefaultTimeout
          }
        }
      ) getOrElse DefaultTimeout
    log.info(s"Rendering report with timeout ${ret.toSeconds} seconds")
    ret
  }

  def getTimeoutDuration(
    ds: IDataSource, params: Map[String, String]
  ) = {
    // Indexes the declared parameters by name; if two share a name, toMap keeps the last.
    val dsParams = ds.getParameters.asScala.map(p => p.getName -> p).toMap
    // Same lookup order as the report variant, but it substitutes the parameter's declared default
    // value.
    lazy val fallback = dsParams get "elx-end-timeout" orElse
      (dsParams get "elx.end.timeout") map
      (p => Template(p.getDefaultValue).substitute(params.lift))

    val ret = (
      params get "elx-end-timeout" orElse (params get "elx.end.timeout") orElse
        fallback map { timeoutSecs =>
          timeoutSecs.toIntOption match {
            case Some(secs) => FiniteDuration(secs, SECONDS)

            case _ =>
              log.warn(
                s"Cannot parse elx.end.timeout " +
                  s"$timeoutSecs as an integer, using default ${DefaultTimeout.toSeconds} secs"
              )
              DefaultTimeout
          }
        }
      ) getOrElse DefaultTimeout
    log.info(s"Generating data with timeout ${ret.toSeconds} seconds")
    ret
  }
}
