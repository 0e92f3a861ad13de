/*
 * Turns scheduling modes into seven-field cron strings (seconds, minutes, hours, day of month,
 * month, day of week, year) and parses or checks cron text with CronExp. cronExpression only
 * builds strings; buildCronExpression and validateCRON both parse, differing in time zone, what
 * they catch and how they report.
 */
package ambience.scheduler

import java.text.ParseException
import java.time.ZoneId

import ambience.scheduler.Model._
import ambience.scheduler.util.CronExp
import com.alvator.arch.LoggingHelper2

object SchedulerUtil extends LoggingHelper2 {
  import com.alvator.arch._
  import com.alvator.arch.LogMessage.{Error, None => NoError}

  /**
   * Only a ParseException becomes Left; any other exception from CronExp propagates to the caller.
   */
  def buildCronExpression(cronString: String, timeZone: ZoneId): Either[ParseException, CronExp] = {
    try {
      val cronEx = new CronExp(cronString, timeZone)
      Right(cronEx)
    }
  catch {
    case ex: ParseException =>
      (Left(ex))
  }
  }

  /**
   * Parses against the system default zone and catches every Exception, logging the outcome and
   * returning it as a LogMessage.
   */
  def validateCRON(cron: String): LogMessage = {
    try {
      new CronExp(cron, ZoneId.systemDefault)
      log.info("cron validate \"" + cron + "\" ok")
      NoError
    } catch {
      case ex: Exception =>
        log.info("cron validate \"" + cron + "\" error: " + ex)
        Error(ex.toString)
    }
  }

  def cronExpression(cronMode: CronMode): String = {
    // seconds, minutes and hours fields of a cron expression
    def tod(time: TimeOfDay) = {
      import time._
      s"$second $minute $hour"
    }

    cronMode match {

      case x: CronHourly  =>
        import x.time
        s"${time.second} ${time.minute} * * * ? *"

      case x: CronDaily   =>
        import x.time
        s"${tod(time)} * * ? *"

      case x: CronFull    =>
        import x._
        expression

      case x: CronMonthly =>
        // A full twelve-month set collapses to "*"; otherwise, for example, Set(3, 1) gives "1,3".
        val months = if (x.months.size == 12) "*" else setToString(x.months)
        s"${tod(x.time)} ${x.daysOfMonth} $months ? *"

      case x: CronMonthlySpecialDay =>
        val months = if (x.months.size == 12) "*" else setToString(x.months)
        val part: String = x.specialDay match {
          case SpecialDay.FirstDay     => "1"
          case SpecialDay.LastDay      => "L"
          case SpecialDay.FirstWeekday => "1W"
          case SpecialDay.LastWeekday  => "LW"
          case _ => s"Invalid SpecialDay: ${x.specialDay}"
        }
        s"${tod(x.time)} $part $months ? *"

      case x: CronMonthlyWeekday =>
        val months = if (x.months.size == 12) "*" else setToString(x.months)
        // A count of 0 or 6 selects the last such weekday: dayOfWeek 2, count 6 gives "2L", while
        // count 3 gives "2#3".
        val part = if (x.count == 0 || x.count == 6) s"${x.dayOfWeek}L" else s"${x.dayOfWeek}#${x.count}"
        // Day of month is "?" because the day-of-week field carries the rule.
        s"${tod(x.time)} ? $months $part *"

      case x: CronOnce =>
        import x._
        s"${tod(time)} $day $month ? $year"

      case x: CronWeekly =>
        import x._
        s"${tod(time)} ? * ${setToString(daysOfWeek)} *"
    }
  }

  /**
   * Sorts ascending before joining, so output does not depend on set order; an empty set yields an
   * empty string.
   */
  def setToString(set: Set[Int]): String = set.toList.sorted.mkString(",")
}
