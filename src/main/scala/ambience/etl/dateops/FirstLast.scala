/*
 * Moves a date to the first or last day of its week, month, quarter or year: start gives the
 * period's first day and its unit, and the last day is the next period's start minus one day.
 */
package ambience.etl.dateops

import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.auto.*

import java.time.temporal.{ChronoUnit, IsoFields}
import java.time.{DayOfWeek, LocalDate}

/** The first (or last) day of the week (Monday to Sunday), month, quarter or year a date falls in. */
object FirstLast extends RecordStep[FirstLast.Info] {
  import RecordStep.*
  final case class Info(field: String = "date", output: String = "", first: Boolean = true, period: String = "Month")

  val stepType: ETLStepType = ETLStepType("dateops.FirstLast")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field), PanelItem.checkbox("first", "First (else last)", info.first),
    PanelItem.select("period", "Period", Json.fromString(info.period), choices("Week", "Month", "Quarter", "Year")), output(info.output))

  def start(period: String, d: LocalDate): Option[(LocalDate, ChronoUnit)] = period match {
    case "Week"    => Some(d.`with`(DayOfWeek.MONDAY) -> ChronoUnit.WEEKS)
    case "Month"   => Some(d.withDayOfMonth(1) -> ChronoUnit.MONTHS)
    case "Quarter" => Some(d.`with`(IsoFields.DAY_OF_QUARTER, 1L) -> ChronoUnit.MONTHS)
    case "Year"    => Some(d.withDayOfYear(1) -> ChronoUnit.YEARS)
    case _         => None
  }

  /**
   * The period is checked once, on today's date, so an unknown name fails when the chain is built
   * and the get below is only reached for known periods.
   */
  def record(info: Info) = start(info.period, LocalDate.now).toRight(s"Unknown period ${info.period}").map(_ => doc =>
    update(doc, info.field, info.output, date) { d =>
      val (s, u) = start(info.period, d).get
      // The unit for a quarter is months, so three months are added here; a quarter starting on 1
      // April ends on 30 June.
      val last = if (info.period == "Quarter") s.plusMonths(3) else s.plus(1, u)
      Right(DateUtil.toBson(if (info.first) s else last.minusDays(1)))
    })
}
