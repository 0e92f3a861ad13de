package ambience.etl.timestamp

import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import io.circe.Json

import java.time.temporal.ChronoUnit
import java.time.{DayOfWeek, Instant, ZoneId, ZonedDateTime}
import scala.util.Try

/** What the timestamp steps share: their settings, the zone they work in, the periods a timestamp falls in. */
object TimeStampStep {
  final case class FieldInfo(field: String = "timestamp", output: String = "")
  final case class TwoFieldsInfo(field1: String = "timestamp1", field2: String = "timestamp2", output: String = "diff", zone: String = "")
  final case class ExtractInfo(field: String = "timestamp", prefix: String = "", zone: String = "", zoneField: String = "zone")
  final case class FormatInfo(field: String = "timestamp", output: String = "", format: String = "yyyy-MM-dd HH:mm:ss",
                              locale: String = "", zone: String = "")

  /** The zone of that id; the server's zone when blank. */
  def zone(id: String): Either[String, ZoneId] =
    if (id.isBlank) Right(ZoneId.systemDefault) else Try(ZoneId.of(id)).toOption.toRight(s"Unknown zone $id")

  def zoneItem(value: String, id: String = "zone"): Panel.Item =
    PanelItem.select(id, "Zone", Json.fromString(value), Panel.SelectChoice("System Default", Json.fromString("")) :: ZoneSupport.ZoneChoices)

  def fieldItems(field1: String, field2: String): List[Panel.Item] =
    List(PanelItem.text("field1", "Field 1", field1), PanelItem.text("field2", "Field 2", field2))

  def zoned(ts: Long, zoneId: ZoneId): ZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId)

  /** The first millisecond of the Day, Week (from Monday), Month or Year the timestamp falls in, and the period's length. */
  def periodStart(period: String, t: ZonedDateTime): Option[(ZonedDateTime, ChronoUnit)] = {
    val day = t.truncatedTo(ChronoUnit.DAYS)
    period match {
      case "Day"   => Some(day -> ChronoUnit.DAYS)
      case "Week"  => Some(day.`with`(DayOfWeek.MONDAY) -> ChronoUnit.WEEKS)
      case "Month" => Some(day.withDayOfMonth(1) -> ChronoUnit.MONTHS)
      case "Year"  => Some(day.withDayOfYear(1) -> ChronoUnit.YEARS)
      case _       => None
    }
  }
}
