/*
 * Builds an ETL step that drops leading elements from its flow; the count is read from the step's
 * JSON and edited through a one-item panel.
 */
package ambience.etl.structure

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => PanelContext}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object Drop extends PanelBuilder {
  final case class Info(count: Int = 1)

  val stepType = ETLStepType("structure.Drop")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode errors become a BuildError; otherwise drop is called on the flow with the decoded
    // count.
    step.json.as[Info].bimap(error(step, _), info => _.drop(info.count))

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    // Unreadable JSON falls back to Info(), so the panel shows a count of 1.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val count = PanelItem.integer("count", "Count", info.count)
    Task(Panel(List(count)))
  }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      for {
        // A decode failure returns only its message; on success the step's JSON is replaced with
        // the re-encoded Info.
        info <- results.as[Info].left.map(_.message)
      } yield step.copy(json = info.asJson)
    }
}
