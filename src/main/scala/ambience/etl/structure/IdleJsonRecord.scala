/*
 * Builds an ETL step that passes upstream records through unchanged while also emitting one fixed
 * JSON record on a repeating timer. The step's JSON decodes into Info, and build returns run
 * partially applied to it. buildPanel and savePanel show and store the interval and JSON through a
 * two-field panel.
 */
package ambience.etl.structure

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.cancelables.BooleanCancelable
import monix.reactive.Observable

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration

object IdleJsonRecord extends PanelBuilder {

  final case class Info(secs: Int = 10, json: Json = ambience.etl.EmptyJsonObject)

  val stepType: ETLStepType = ETLStepType("structure.IdleJsonRecord")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        error(step, _),
        info => run(info) _
      )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import info._

    val item =
      // For an array, only its first element is sent; an empty array sends {}.
      if (json.isArray)
        ETLRecord(json.asArray.getOrElse(Vector.empty).headOption.getOrElse(Json.obj()).noSpaces)
      else ETLRecord(json.noSpaces)

    val timeout = new FiniteDuration(secs, TimeUnit.SECONDS)

    // Re-emits the record every interval until the upstream finishes, stops or fails
    val bc = BooleanCancelable()
    // The first injection comes one full interval after subscription, not at once.
    val idle = Observable.timerRepeated(timeout, timeout, item)
      .takeWhileNotCanceled(bc)

    // All three upstream end hooks flip the shared flag, so the timer stream ends and the merged
    // stream can complete.
    val cancelIdle = Task(bc.cancel())

    val main = from
      .doOnComplete(cancelIdle)
      .doOnEarlyStop(cancelIdle)
      .doOnError(_ => cancelIdle)

    Observable(main, idle).mergeMap(identity)
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    // Missing or undecodable settings fall back to 10 seconds and an empty object.
    val info = step.json.as[Info].toOption getOrElse Info()

    val secsField = PanelItem.integer("secs", "Injection Interval (secs)", info.secs, autoFocus = false)

    val jsonField = PanelItem.jsonEditor("json", "JSON", info.json, rows = 20)

    Task {
      Panel(
        List(
          secsField,
          jsonField
        )
      )
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure comes back as Left with the message, and the step stays unchanged.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

}
