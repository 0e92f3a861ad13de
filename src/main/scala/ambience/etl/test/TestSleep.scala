/*
 * A test ETL step that holds back each record by a configured number of seconds, with optional
 * logging. build merges the step's JSON over the defaults, decodes Info, and returns the curried
 * run as the flow, or a build error if decoding fails. buildPanel and savePanel move the same two
 * fields through a settings panel and back into the step's JSON.
 */
package ambience.etl.test

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import scala.concurrent.duration._

object TestSleep extends PanelBuilder with LoggingHelper2 {

  /**
   * These defaults fill any field that the step's JSON leaves out.
   */
  final case class Info(seconds: Int = 10, log: Boolean = false)

  val InfoJson: Json = Info().asJson

  val stepType: ETLStepType = ETLStepType("test.Sleep")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step values win over defaults, so a step with {"log": true} decodes to seconds 10 and log
    // true.
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(
      error(step, _),
      info => run(cxt)(info) _
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that cannot be decoded falls back to the default Info, so the panel still opens.
    val info       = step.json.as[Info].toOption.getOrElse(Info())
    val secondsField = PanelItem.integer("seconds", "Duration (Secs)", info.seconds)
    val logField   = PanelItem.checkbox("log", "Log", info.log)

    Task(Panel(List(secondsField, logField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err  => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Delays every record by the configured number of seconds; non-positive values pass records through unchanged
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = if (info.seconds <= 0) {
    if (info.log) cxt.logStart(from)(LogMessage.Info(s"Not Sleeping (${info.seconds} seconds)")) else from
  } else {
    val sleep = FiniteDuration(info.seconds.toLong, SECONDS)

    if (info.log) {
      val doLog: Task[Unit] = cxt.logT(LogMessage.Info(s"Sleeping ${info.seconds} seconds"))
      // The log task runs for each record before that record is delayed, so one message is written
      // per record.
      from.doOnNext(_ => doLog).delayOnNext(sleep)
    } else {
      from.delayOnNext(sleep)
    }
  }

}
