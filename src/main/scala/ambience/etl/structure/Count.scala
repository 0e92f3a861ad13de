/*
 * Builds, edits and runs an ETL step that consumes its whole input stream and emits one record
 * holding the number of input records.
 */
package ambience.etl.structure

import ambience.bson.BsonETL._
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import ambience.etl.serverui.PanelItem.text
import ambience.etl.serverui.PanelBuilder.{Context => PCxt}
import ambience.etl._
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

/** Counts how many output do we have from previous operation. */
object Count extends PanelBuilder {

  final case class Info(output: String = "count")

  val stepType: ETLStepType = ETLStepType("structure.Count")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; success yields run applied to the decoded Info.
    step.json.as[Info].bimap(error(step), run)

  def buildPanel(cxt: PCxt, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the default field name "count", so the panel still
    // opens.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val count = text("output", "Count Output", info.output)
    Task {
      Panel(List(count))
    }
  }

  def savePanel(cxt: PCxt, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // Decoding failures surface as the decoder's message; success re-encodes the decoded Info as
      // the step's JSON.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty field name emits nothing; otherwise three input records yield one record whose
    // output field is 3 as a 64-bit integer.
    if (info.output.nonEmpty) {
      Observable.fromTask {
        from.countL.map { count =>
          ETLRecord().put(info.output, BsonInt64(count))
        }
      }
    } else
      Observable.empty

}
