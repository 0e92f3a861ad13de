package ambience.etl.structure

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, EmptyJsonObject, JsonRestructure}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/** Replaces each record by the documents a JSON spec yields from it (AddFields merges them into the record). */
object Restructure extends PanelBuilder {

  /** @param spec restructuring spec applied to each record */
  final case class Info(spec: Json = EmptyJsonObject)

  val stepType = ETLStepType("structure.Restructure")

  override def explain(step: ETLStep): Task[Option[String]] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task.now(Some(s"Restructure to <pre>${info.spec.spaces2}</pre>"))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.jsonEditor("spec", "New Structure", info.spec, rows = 20))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val logic = JsonRestructure(info.spec)(_)
    from.flatMap(doc => Observable.fromIterator(Task(logic(doc).iterator)))
  }
}
