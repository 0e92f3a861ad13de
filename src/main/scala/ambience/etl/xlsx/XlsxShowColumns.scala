/*
 * Reuses the column-hiding step's settings type and panel handling, and runs it with hide set to
 * false so the same configuration shows columns instead of hiding them.
 */
package ambience.etl.xlsx

import ambience.etl.Builder
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task

object XlsxShowColumns extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("xlsx.ShowColumns")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A JSON decoding failure becomes the Left through error; a successful decode yields the flow
    // built by run.
    step.json.as[XlsxHideColumns.Info]
      .bimap(error(step, _), info => XlsxHideColumns.run(cxt, hide = false)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) =
    XlsxHideColumns.buildPanel(cxt, step)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    XlsxHideColumns.savePanel(cxt, step, results)
}
