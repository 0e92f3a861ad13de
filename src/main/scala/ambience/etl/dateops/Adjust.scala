package ambience.etl.dateops

import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.auto.*

import java.time.LocalDate

/** Sets the day of the month of a date ("Day"), or its year and day ("YearDay"); a day the month lacks is an error. */
object Adjust extends RecordStep[Adjust.Info] {
  import RecordStep.*
  final case class Info(field: String = "date", output: String = "", adjust: String = "Day", year: Int = 2000, day: Int = 1)

  val stepType: ETLStepType = ETLStepType("dateops.Adjust")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field),
    PanelItem.select("adjust", "Adjust", Json.fromString(info.adjust), choices("Retain", "Day", "YearDay")),
    PanelItem.integer("year", "Year", info.year), PanelItem.integer("day", "Day", info.day), output(info.output))

  def record(info: Info) = (info.adjust match {
    case "Retain"  => Right(DateUtil.AdjustRetain)
    case "Day"     => Right(DateUtil.Day(info.day.toLong))
    case "YearDay" => Right(DateUtil.YearDay(info.year, info.day.toLong))
    case other     => Left(s"Unknown adjustment $other")
  }).map(adjuster => doc => update(doc, info.field, info.output, date)(d => Right(DateUtil.toBson(LocalDate.from(adjuster.adjustInto(d))))))
}
