/*
 * Test ETL step that forwards records, then fails the stream with a RuntimeException after a set
 * number of records. Its count and message come from step JSON merged over defaults, are shown as
 * panel fields and are saved back as the step's JSON.
 */
package ambience.etl.test

import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.serverui.PanelItem.integer
import ambience.etl.serverui.PanelItem.text
import ambience.panel.Panel
import ambience.panel.Panel.Item
import cats.implicits.catsSyntaxEither
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable

object TestThrowRuntimeException extends PanelBuilder with LoggingHelper2 {

  final case class Info(after: Int = 0, msg: String = "TestThrowRuntimeException")

  val InfoJson: Json = Info().asJson

  val stepType: ETLStepType = ETLStepType("test.ThrowRuntimeException")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step fields override the defaults, so a step holding only {"after": 3} still decodes with
    // the default message.
    val json = InfoJson deepMerge step.json
    // A decode failure becomes a BuildError; on success, run with the decoded info is the flow.
    json.as[Info].bimap(error(step, _), run)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val afterField: Item = integer("after", "After Records", info.after)
    val msgField:   Item = text("msg", "Throw Message", info.msg)
    Task(Panel(List(afterField, msgField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Passes records through unchanged until `after` records have been seen, then throws.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    var count = 0
    // With after = 2, two records pass and count reaches 2, so the third throws; after = 0 throws
    // on the first.
    from.map { doc => if (info.after == count) {
      log.info(s"Throwing RuntimeException(${info.msg})")
      throw new RuntimeException(info.msg)
    }
    else {
      count = count + 1
      doc
    }}
  }
}
