package ambience.etl.dateops

import ambience.panel.Panel.SelectChoice
import io.circe.Json
import java.time.format.DateTimeFormatter
import java.time.temporal.{ChronoField, Temporal, TemporalAdjuster}
import java.time.{LocalDate, Year}
import java.util.Locale
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import scala.util.Try

object DateUtil {
  val df: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

  /** Returns a best effort matching Locale based on tag. If tag is an empty string, returns
    * default system locale. If tag is non-empty but Locale cannot be matched, defaults to system.
    */
  def getLocale(tag: String): Locale =
    if (tag.isEmpty) Locale.getDefault()
    else
      Try(Locale.forLanguageTag(tag)).toOption
        .filter(loc => loc != Locale.ROOT || tag.equalsIgnoreCase("und"))
        .getOrElse(Locale.getDefault())

  /** Returns Locale choices for dropdown menu, based on available values in JVM, sorted by name,
    * with a "System Default" at position 0.
    */
  def localeChoices: List[SelectChoice] = {
    val locales = Option(Locale.getAvailableLocales()).getOrElse(Array[Locale]()).toList
    // Prepended after sorting so it stays first; its empty value makes getLocale return the
    // default.
    SelectChoice("System Default", Json.fromString("")) ::
      locales
        .map(loc => SelectChoice(loc.getDisplayName(), Json.fromString(loc.toLanguageTag)))
        .sortBy(_.label)
  }

  /** Obtains ISO8601 date from Document as LocalDate */
  def fromDoc(doc: Document, field: String): Option[LocalDate] =
    // A missing field or unparseable text gives None.
    doc.get[BsonString](field).flatMap(bs => maybeParse(bs.getValue))

  def toBson(dt: LocalDate): BsonString = BsonString(df.format(dt))

  /**
   * ISO_LOCAL_DATE is strict: "2023-02-29" gives None.
   */
  def maybeParse(source: String): Option[LocalDate] = Try(LocalDate.parse(source, df)).toOption

  /** Sets a day on a date */
  final case class Day(value: Long) extends TemporalAdjuster {
    /**
     * Throws DateTimeException when value does not fit the month, such as 31 in April.
     */
    override def adjustInto(temporal: Temporal): Temporal = temporal.`with`(ChronoField.DAY_OF_MONTH, value)
  }

  /** Sets year and day on a date */
  final case class YearDay(yyyy: Int, dd: Long) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal =
      // Year goes first so the day is checked against the target year: 29 on a 2024 date moved to
      // 2023 throws DateTimeException instead of clamping.
      temporal.`with`(Year.of(yyyy)).`with`(Day(dd))
  }

  /** Always retains the original date, regardless of what is passed */
  case object AdjustRetain extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = temporal
  }

  /** When adjustment is attempted, retains the max (later) value between existing value
    * and value set at construction
    */
  final case class MaxAdjuster(base: LocalDate) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      // Throws when temporal carries no full date. When the dates are equal, base is returned.
      val cdate = LocalDate.from(temporal)
      if (cdate.isAfter(base)) cdate
      else base
    }
  }

  /** When adjustment is attempted, retains the min (earlier) value between existing value
    * and value set at construction
    */
  final case class MinAdjuster(base: LocalDate) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      val cdate = LocalDate.from(temporal)
      // When the dates are equal, the passed temporal is returned unchanged.
      if (base.isBefore(cdate)) base
      else temporal
    }
  }
}
