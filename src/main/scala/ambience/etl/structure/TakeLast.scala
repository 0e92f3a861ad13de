/*
 * Builds an ETL step that keeps only the last count documents of a stream, and a panel that edits
 * count. savePanel writes the same Info shape that build decodes.
 */
package ambience.etl.structure
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** takeLast() operation for the ETL. */
object TakeLast extends PanelBuilder {
  val stepType = ETLStepType("structure.TakeLast")

  final case class Info(
    count: Int = 1
  )

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for {
      // A step whose JSON does not decode as Info fails at build time with a BuildError.
      info <- step.json.as[Info].left.map(err => error(step, err))
    } yield { (from: Observable[Document]) =>
      // takeLast emits only once the upstream completes.
      from.takeLast(info.count)
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to Info(), so the panel shows count 1.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val count = PanelItem.integer("count", "Count", info.count)
    Task(Panel(List(count)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = {
    Task {
      results
        .as[Info]
        .left
        .map(_.message)
        .map(info => step.copy(json = info.asJson))
    }
  }
}
