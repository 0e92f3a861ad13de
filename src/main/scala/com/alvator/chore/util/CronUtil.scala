/*
 * Answers questions about a parsed cron expression: whether a weekday is selected, whether it
 * holds month, weekday or hour step values, and whether it fires just once. The companion builds a
 * lazy list of fire times and reports whether a full cron string, a months field or a day-of-month
 * field parses.
 */
package com.alvator.chore.util

import java.util.Locale

import org.joda.time.{ DateTime, DateTimeZone }

import CronExp._

class CronUtil(cron: CronExp) {

  def isWeekdaySelected(name: String): Boolean =
    cron.values.stepValues.collectFirst { case wv: DaysOfWeekValue => wv } match {
      // An unmatched name gives index -1 from indexOf.
      case Some(wv) => wv.set.contains(DayNames.indexOf(name))
      case None     => false
    }

  def isMonthlyEvent(): Boolean = cron.values.stepValues.collect { case sv: MonthsValue => sv }.nonEmpty

  def isWeeklyEvent(): Boolean = cron.values.stepValues.collect { case sv: DaysOfWeekValue => sv }.nonEmpty

  def isDailyEvent(): Boolean = cron.values.stepValues.collect { case sv: HoursValue => sv }.nonEmpty

  def isOneTimeEvent(): Boolean = {
    // Taking two fire times tells one firing from many; zero firings also yields false.
    val s = CronUtil.fireTimesStream(cron, new DateTime(1970, 1, 1, 0, 0, 0))  // a previous date
    s.take(2).toArray match {
      case a if a.length == 1 => true
      case _ => false
    }
  }
}

object CronUtil {
  val DaysOfWeek = Array(SUN, MON, TUE, WED, THU, FRI, SAT)

  def fireTimesStream(cron: CronExp, start: DateTime): LazyList[DateTime] = {
    // Each time is sought after the previous one; laziness keeps endless schedules usable when
    // callers take a bounded prefix.
    def fireStream(date: DateTime): LazyList[DateTime] = cron.getTimeAfter(date) match {
      case Some(d) => LazyList.cons(d, fireStream(d))
      case None    => LazyList.empty
    }
    fireStream(start)
  }

  def isValidCron(cron: String): Boolean = {
    try {
      new CronExp(cron, DateTimeZone.getDefault)
      true
    }
    catch {
      // Any exception while constructing counts as invalid.
      case ex: Exception =>
        false
    }
  }

  def validateMonthsField(months: String): Boolean = {
    try {
      // Trimming and upper-casing first means spacing and letter case don't change the result.
      Months.parse(months.trim.toUpperCase(Locale.US))

      true
    }
    catch {
      case ex: Exception => false
    }
  }

  def validateDaysOfMonthField(dom: String): Boolean = {
    try {
      DaysOfMonth.parse(dom.trim.toUpperCase(Locale.US))

      true
    }
    catch {
      case ex: Exception =>
        false
    }
  }
}
