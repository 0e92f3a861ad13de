/*
 * Decides whether an instant satisfies a calendar's single constraint, judged in the calendar's
 * own time zone; a blank or unparseable zone falls back to the system default.
 */
package ambience.scheduler.calendar

import java.time.temporal.ChronoField
import java.time.{ZoneId, ZonedDateTime}

import ambience.scheduler.CalendarModel._
import ambience.scheduler.util.CronExp
import com.alvator.arch.LoggingHelper2

import scala.util.Try

object CalendarTester extends LoggingHelper2 {
  val AllowAll = Calendar()

  def matches(calendar: Calendar, timestamp: ZonedDateTime): Boolean = {
    val timeZone = lookupTimezone(calendar)
    val ts = timestamp withZoneSameInstant timeZone

    // Lazy, so only the daily and holiday cases compute these.
    lazy val secs = ts get ChronoField.SECOND_OF_DAY
    lazy val day  = HolidayDay(ts.getYear, ts.getMonthValue, ts.getDayOfMonth)

    calendar.constraint match {
      // getValue runs from 1 for Monday to 7 for Sunday.
      case DayOfWeekConstraint(days)  ⇒ days contains ts.getDayOfWeek.getValue
      case DayOfMonthConstraint(days) ⇒ days contains ts.getDayOfMonth
      case DailyConstraint(ranges)    ⇒ ranges exists (hits(_, secs))
      case HolidayConstraint(days)    ⇒ days contains day
      case CronConstraint(cronString) ⇒
        val cronExpression = new CronExp(cronString, timeZone)
        // Matches only when the first fire time after one second earlier is exactly ts.
        cronExpression getTimeAfter (ts minusSeconds 1) contains ts
    }
  }

  def lookupTimezone(calendar: Calendar): ZoneId =
    if (calendar.timeZone.trim.isEmpty) ZoneId.systemDefault()
    else Try { ZoneId.of(calendar.timeZone) }.toOption getOrElse ZoneId.systemDefault()

  // A range whose end does not come after its start wraps past midnight.
  private def hits(dailyRange: DailyRange, secs: Long): Boolean =
    if (dailyRange.from < dailyRange.to)
      dailyRange.from <= secs && secs < dailyRange.to
    else
      // Wrapping case: from 79200 to 21600 hits 3600 but not 43200; equal bounds match every
      // second.
      secs >= dailyRange.from || secs < dailyRange.to
}
