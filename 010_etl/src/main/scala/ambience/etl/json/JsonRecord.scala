package ambience.etl.json

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, EmptyJsonObject}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/** Replaces each record by the step's JSON: an object gives one record, an array one record for each object in it. */
object JsonRecord extends PanelBuilder {

  final case class Info(json: Json = EmptyJsonObject)

  val stepType = ETLStepType("json.JsonRecord")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.jsonEditor("json", "JSON Record", info.json, rows = 20))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val records = info.json.asArray.getOrElse(Vector(info.json)).filter(_.isObject).map(j => ETLRecord(j.noSpaces)).toList
    from.concatMap(_ => Observable.fromIterable(records))
  }
}
