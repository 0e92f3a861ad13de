package ambience.etl.src

import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64}

import scala.concurrent.duration.*

/** For each record, count copies of it, the first at once and one each interval (ms), each with its tick and time. */
object Timer extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("src.Timer")

  case class Info(count: Int = 1, interval: Long = 1000)

  val InfoJson: Json = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => _.flatMap(ticks(_, info.interval).take(info.count.toLong)))

  /** The record once an interval, from now on, with its tick (from 0) and the time. */
  def ticks(doc: ETLRecord, interval: Long): Observable[ETLRecord] =
    Observable.intervalAtFixedRate((interval max 1).millis)
      .map(i => doc ++ ETLRecord("tick" -> BsonInt64(i), "time" -> BsonDateTime(System.currentTimeMillis)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    Panel(List(PanelItem.integer("count", "Count", info.count), PanelItem.long("interval", "Interval (ms)", info.interval.toString)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
