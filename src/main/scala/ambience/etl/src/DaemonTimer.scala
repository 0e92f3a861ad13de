package ambience.etl.src

import ambience.etl.*
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec

/** For a daemon's chain: the record at once and then once each interval (ms), with its tick and time, until stopped. */
object DaemonTimer extends InfoStep[DaemonTimer.Info](DaemonTimer.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("src.DaemonTimer")

  case class Info(interval: Long = 60000)

  def flow(cxt: Builder.Context, info: Info): BsonFlow = _.switchMap(Timer.ticks(_, info.interval))

  def items(info: Info) = List(PanelItem.long("interval", "Interval (ms)", info.interval.toString))
