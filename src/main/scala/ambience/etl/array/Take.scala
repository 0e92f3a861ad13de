/*
 * Reads an array field from each record, hands it with a configured length to the subclass's
 * transform, and writes any result to an output field. Settings round-trip between a three-item
 * panel and the step's JSON, and build decodes them to wire run into a flow.
 */
package ambience.etl
package array

// BSON ETL
import ambience.bson.BsonETL
// GUI
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
// Cats
import cats.implicits._
// Logging
import com.alvator.arch.LoggingHelper2
// Circe
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
// Monix
import monix.eval.Task
import monix.reactive.Observable
// MongoDB BSON
import org.mongodb.scala.bson.BsonArray

abstract class Take extends PanelBuilder with LoggingHelper2 {
  case class Info(
    field:  String = "",
    output: String = "",
    length: Int    = 0
  )

  def transform(ba: BsonArray, length: Int): Option[BsonArray]

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json   = step.json
    // Missing or undecodable JSON falls back to empty field names and length 0, so the panel still
    // opens.
    val info   = json.as[Info].toOption getOrElse Info()
    val field  = PanelItem.text("field", "Field", info.field)
    val output = PanelItem.text("output", "Output", info.output)
    val length = PanelItem.integer("length", "Length", info.length)

    Task( Panel( List(field, output, length) ) )
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String,ETLStep]] = Task {
    results.as[Info].bimap(
      err  => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) = {
    // If the output name is rejected, the result overwrites the source field instead.
    val outField = Util.safeFieldName(info.output) getOrElse info.field

    from mapEval ArrayCategory.getArray(cxt, info.field) { (d, ba) =>
      Task.now(
        transform(ba, info.length)
          .map(bv => BsonETL.put(d, outField, bv))
          .getOrElse(d)
      )
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError,BsonFlow] = {
    val json = step.json

    // Unlike buildPanel, a decode failure here becomes a BuildError rather than defaults.
    json.as[Info].bimap(
      err  => error(step)(err),
      info => run(cxt)(info)
    )
  }
}
