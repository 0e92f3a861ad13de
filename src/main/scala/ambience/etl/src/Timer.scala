package ambience.etl.src

import ambience.etl.*
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64}

import scala.concurrent.duration.*

/** For each record, count copies of it, the first at once and one each interval (ms), each with its tick and time. */
object Timer extends InfoStep[Timer.Info](Timer.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("src.Timer")

  case class Info(count: Int = 1, interval: Long = 1000)

  def flow(cxt: Builder.Context, info: Info): BsonFlow = _.flatMap(ticks(_, info.interval).take(info.count.toLong))

  /** The record once an interval, from now on, with its tick (from 0) and the time. */
  def ticks(doc: ETLRecord, interval: Long): Observable[ETLRecord] =
    Observable.intervalAtFixedRate((interval max 1).millis)
      .map(i => doc ++ ETLRecord("tick" -> BsonInt64(i), "time" -> BsonDateTime(System.currentTimeMillis)))

  def items(info: Info) =
    List(PanelItem.integer("count", "Count", info.count), PanelItem.long("interval", "Interval (ms)", info.interval.toString))
