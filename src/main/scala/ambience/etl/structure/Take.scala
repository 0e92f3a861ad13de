/*
 * Provides a step that passes on only the first count elements of a flow, with a one-field panel
 * that edits that count.
 */
package ambience.etl.structure

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object Take extends PanelBuilder {

  final case class Info(count: Int = 1)

  override val stepType: ETLStepType = ETLStepType("structure.Take")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A JSON decode failure becomes a BuildError; otherwise the flow is limited, so count 3 emits
    // three elements, then completes.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => observable => observable.take(info.count.toLong)
    )
  }

  override def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep
  ): Task[Panel] = {
    // Unreadable step JSON falls back to defaults, so the panel shows count 1.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val count = PanelItem.integer(
      id = "count",
      label = "Count",
      value = info.count
    )
    Task(Panel(items = List(count)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task{
    // Decode errors return their message as Left; success replaces the step's JSON, keeping its
    // other fields.
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

}
