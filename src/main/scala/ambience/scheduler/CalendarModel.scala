/*
 * Defines the scheduler's calendar data and its JSON codecs. A Calendar carries an optional id, a
 * name, a description, a time-zone string and one CalendarConstraint. That constraint is one of
 * five cases: days of the week, days of the month, daily ranges, holiday dates or a cron string.
 * Codecs for the constraint hierarchy and its element types are derived with circe's default
 * configuration.
 */
package ambience.scheduler

import io.circe.{Decoder, Encoder}
import io.circe.derivation._

object CalendarModel {

  /**
   * Deriving Calendar's codecs needs the CalendarConstraint codecs, which the compiler finds in
   * that trait's companion object.
   */
  implicit val encoder: Encoder[Calendar] = ConfiguredEncoder.derived[Calendar](using Configuration.default)
  implicit val decoder: Decoder[Calendar] = ConfiguredDecoder.derived[Calendar](using Configuration.default)

  /**
   * Days run from 1 for Monday to 7 for Sunday, as in ISO numbering; DayOfWeekConstraint does not
   * check its values against this range.
   */
  val MONDAY    = 1
  val TUESDAY   = 2
  val WEDNESDAY = 3
  val THURSDAY  = 4
  val FRIDAY    = 5
  val SATURDAY  = 6
  val SUNDAY    = 7

  sealed trait CalendarConstraint

  case class DayOfWeekConstraint(days:  Set[Int])             extends CalendarConstraint
  case class DayOfMonthConstraint(days: Set[Int])             extends CalendarConstraint
  case class DailyConstraint(ranges:    Set[DailyRange])      extends CalendarConstraint
  case class HolidayConstraint(days:    Set[HolidayDay])      extends CalendarConstraint
  case class CronConstraint(cronString: String)               extends CalendarConstraint

  case class DailyRange(from: Int, to: Int)
  case class HolidayDay(year: Int, month: Int, day: Int) extends Ordered[HolidayDay] {

    /**
     * Compares year, then month, then day, so HolidayDay(5, 1, 31) sorts before HolidayDay(5, 2,
     * 1).
     */
    override def compare(that: HolidayDay): Int =
      if (year < that.year) -1
      else if (year > that.year) 1
      else if (month < that.month) -1
      else if (month > that.month) 1
      else if (day < that.day) -1
      else if (day > that.day) 1
      else 0
  }

  object CalendarConstraint {
    implicit val encoder: Encoder[CalendarConstraint] = ConfiguredEncoder.derived[CalendarConstraint](using Configuration.default)
    implicit val decoder: Decoder[CalendarConstraint] = ConfiguredDecoder.derived[CalendarConstraint](using Configuration.default)
  }

  object DailyRange {
    implicit val encoder: Encoder[DailyRange] = ConfiguredEncoder.derived[DailyRange](using Configuration.default)
    implicit val decoder: Decoder[DailyRange] = ConfiguredDecoder.derived[DailyRange](using Configuration.default)
  }

  object HolidayDay {
    implicit val encoder: Encoder[HolidayDay] = ConfiguredEncoder.derived[HolidayDay](using Configuration.default)
    implicit val decoder: Decoder[HolidayDay] = ConfiguredDecoder.derived[HolidayDay](using Configuration.default)
  }

  /**
   * A Calendar built with no arguments has no id, empty strings and a day-of-week constraint with
   * an empty set.
   */
  case class Calendar(
    _id:         Option[String]     = None,
    name:        String             = "",
    description: String             = "",
    timeZone:    String             = "",
    constraint:  CalendarConstraint = DayOfWeekConstraint(Set.empty) // Default constraint
  )

}
