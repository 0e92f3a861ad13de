package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/**
 * Copies a field of the adjacent record (the one before or after in the stream) into each record. The first
 * (AdjacentPrevious) or last (AdjacentNext) record, having no neighbour, is passed on without the output field.
 */
abstract class AdjacentStep extends PanelBuilder {

  final case class Info(field: String = "", output: String = "")

  def label: String

  /** Each record with its neighbour, if any. */
  def withAdjacent(from: Observable[ETLRecord]): Observable[(ETLRecord, Option[ETLRecord])]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", s"Field of $label Record", info.field),
      PanelItem.text("output", "Output Field", info.output))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // An empty output field name writes to the field's own name.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val output = if (info.output.trim.isEmpty) info.field else info.output
    withAdjacent(from).map { case (doc, adjacent) =>
      adjacent.flatMap(BsonETL.get(_, info.field)).fold(doc)(BsonETL.put(doc, output, _))
    }
  }
}
