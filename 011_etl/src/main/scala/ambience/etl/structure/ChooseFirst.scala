package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/** Sets the output field to the value of the first listed field that is present and not null. */
object ChooseFirst extends PanelBuilder {

  final case class Info(fields: List[String] = Nil, output: String = "")

  val stepType = ETLStepType("structure.ChooseFirst")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.textList("fields", "Fields (in order)", info.fields),
      PanelItem.text("output", "Output Field", info.output))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // When none of the fields has a value the record passes on unchanged.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { doc =>
      info.fields.view.flatMap(BsonETL.get(doc, _)).find(!_.isNull).fold(doc)(BsonETL.put(doc, info.output, _))
    }
}
