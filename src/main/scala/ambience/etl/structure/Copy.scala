/*
 * Builds an ETL step that emits several tagged copies of each record, with the number of copies
 * taken from the step's JSON. build decodes Info and wraps a decoding failure with error. The
 * panel methods read and write count through the same Info encoding.
 */
package ambience
package etl
package structure

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object Copy extends PanelBuilder {
  final case class Info(count: Int = 1)

  val stepType = ETLStepType("structure.Copy")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(error(step, _), info => run(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON fails to decode opens with the default count of 1.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val count = PanelItem.integer("count", "Count", info.count)

    Task(Panel(List(count)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // On success the step's JSON is replaced by the re-encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Emits the record once per index from 0 to count inclusive, tagged with that index in "copy".
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.flatMap { doc =>
    // A count of 1 yields indices 0 and 1, so two records; a negative count gives an empty range
    // and drops the record.
    Observable.from(0.to(info.count).map { idx =>
      doc.updated("copy" -> BsonInt32(idx))
    })
  }
}
