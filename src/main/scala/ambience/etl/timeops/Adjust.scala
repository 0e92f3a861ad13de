package ambience.etl.timeops

import ambience.etl.ETLStepType
import ambience.etl.dateops.RecordStep
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*

import java.time.LocalTime

/** Sets the hour, minute, second and millisecond of a time; a negative value keeps that part, one out of range is an error. */
object Adjust extends RecordStep[Adjust.Info] {
  import RecordStep.*
  final case class Info(field: String = "time", output: String = "", hour: Int = -1, minute: Int = -1, second: Int = -1, millis: Int = -1)

  val stepType: ETLStepType = ETLStepType("timeops.Adjust")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field), PanelItem.integer("hour", "Hour", info.hour, negative = true),
    PanelItem.integer("minute", "Minute", info.minute, negative = true), PanelItem.integer("second", "Second", info.second, negative = true),
    PanelItem.integer("millis", "Millisecond", info.millis, negative = true), output(info.output))

  def record(info: Info) = Right(doc => update(doc, info.field, info.output, time) { t =>
    Right(TimeUtil.toBson(LocalTime.from(TimeUtil.TimeAdjuster(info.hour, info.minute, info.second, info.millis).adjustInto(t))))
  })
}
