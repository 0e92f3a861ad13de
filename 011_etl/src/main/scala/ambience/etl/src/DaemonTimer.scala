package ambience.etl.src

import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

/** For a daemon's chain: the record at once and then once each interval (ms), with its tick and time, until stopped. */
object DaemonTimer extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("src.DaemonTimer")

  case class Info(interval: Long = 60000)

  val InfoJson: Json = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => _.switchMap(Timer.ticks(_, info.interval)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    Panel(List(PanelItem.long("interval", "Interval (ms)", info.interval.toString)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
