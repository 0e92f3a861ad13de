/*
 * Parses a cron expression of seconds, minutes, hours, day of month, month, day of week and an
 * optional year into one StepValue per field, then finds the next matching local time after a
 * given instant. The companion object holds the field parsers and the per-field constraint rules.
 * The class keeps the parsed fields ordered from year to second. Each constrain call moves a
 * candidate time forward to its field's next allowed value and tags it Up or Down, which tells
 * CronValues whether to re-check coarser fields or go on to finer ones.
 */
package com.alvator.chore.util

import java.text.ParseException
import java.util.{Date, Locale}

import org.joda.time._
import com.alvator.arch.LoggingHelper2

import scala.annotation.tailrec
import scala.collection.immutable.TreeSet

/**
 * Extended cron expression class - supports seconds granularity.
 */

object CronExp {

  case class Range(from: Int, to: Int)

  /**
   * Up sends the search back toward the year, because a coarser field may have changed. Down sends
   * it on toward seconds, after the time moved forward inside the coarser fields and finer fields
   * were reset. Fail ends the search with no match.
   */
  sealed trait Direction { def dt: DT }
  case class Up(dt: DT) extends Direction
  case class Down(dt: DT) extends Direction
  case class Fail(dt: DT) extends Direction

  type DT = LocalDateTime

  trait StepValue {
    def constrain(d: Direction): Direction
  }

  /** Catch-all for none specified '?' steps */
  object NoSpecValue extends StepValue {
    def constrain(d: Direction): Direction = d
  }

  /**
   * Answers Up even on a match, so reaching seconds, the finest field, always turns the search
   * back toward the year. Example with {0,30}: at 12:05:40 no later second is listed, so the
   * result is 12:06:00.
   */
  case class SecondsValue(set: TreeSet[Int]) extends StepValue {
    require(! set.isEmpty)
    def constrain(d: Direction): Direction = {
      val s = d.dt.getSecondOfMinute
      if (set.contains(s)) Up(d.dt)
      else {
        set.filter(_ > s).headOption match {
          case Some(ns) => Up(d.dt.withSecondOfMinute(ns))
          case _ => Up(d.dt.plusMinutes(1).withSecondOfMinute(set.head))
        }
      }
    }
  }

  /**
   * A match keeps the incoming direction. Otherwise the time jumps to the next listed minute in
   * the same hour (Down, seconds zeroed) or wraps to the first listed minute of the next hour (Up,
   * since the hour changed).
   */
  case class MinutesValue(set: TreeSet[Int]) extends StepValue {
    require(! set.isEmpty)
    def constrain(d: Direction): Direction = {
      val m = d.dt.getMinuteOfHour
      if (set.contains(m)) d
      else {
        set.filter(_ > m).headOption match {
          case Some(nm) => Down(d.dt.withMinuteOfHour(nm).withSecondOfMinute(0))
          case _ => Up(d.dt.plusHours(1).withMinuteOfHour(set.head).withSecondOfMinute(0))
        }
      }
    }
  }

  case class HoursValue(set: TreeSet[Int]) extends StepValue {
    require(! set.isEmpty)
    def constrain(d: Direction): Direction = {
      val h = d.dt.getHourOfDay
      if (set.contains(h)) d
      else {
        set.filter(_ > h).headOption match {
          case Some(nh) => Down(d.dt.withHourOfDay(nh).withFields(ResetMinute))
          case _ => Up(d.dt.plusDays(1).withHourOfDay(set.head).withFields(ResetMinute))
        }
      }
    }
  }

  /**
   * Only days that exist in the current month count. With {31} on April 10 the maximum is 30, so
   * the time moves to May 1 00:00:00 as Up, and a later pass advances within May.
   */
  case class DaysOfMonthValue(set: TreeSet[Int]) extends StepValue {
    def constrain(d: Direction): Direction = {
      val dom = d.dt.getDayOfMonth
      if (set.contains(dom)) d
      else {
        val maxAllowed = d.dt.dayOfMonth().getMaximumValue
        set.filter(x => x > dom && x <= maxAllowed).headOption match {
          case Some(nd) => Down(d.dt.withDayOfMonth(nd).withFields(ResetHour))
          case _ => Up(d.dt.plusMonths(1).withFields(ResetDay))
        }
      }
    }
  }

  /**
   * Allows the day that lies `last` days before the month's final day: L-3 in a 30-day month
   * allows the 27th. Once that day is passed, the time moves to the next month.
   */
  case class DaysOfMonthLast(last: Int) extends StepValue {
    def constrain(d: Direction): Direction = {
      val allowed = d.dt.dayOfMonth().getMaximumValue - last
      val dom = d.dt.getDayOfMonth
      if (dom == allowed) d
      else if (dom > allowed) Up(d.dt.plusMonths(1).withFields(ResetDay))
      else Down(d.dt.withDayOfMonth(allowed).withFields(ResetHour))
    }
  }

  /**
   * getClosestWeekday keeps the candidate's time of day, so the comparisons below decide by date
   * alone.
   */
  case class DaysOfMonthWeekday(dayOfMonth: Int) extends StepValue {
    def constrain(d: Direction): Direction = {
      if (d.dt.getDayOfMonth == dayOfMonth && isWeekday(d.dt)) d
      else {
        val best = getClosestWeekday(dayOfMonth, d.dt)
        if (best == d.dt) d
        else if (best.isBefore(d.dt)) Up(d.dt.plusMonths(1).withFields(ResetDay))
        else Down(best.withFields(ResetHour))
      }
    }
  }

  case class DaysOfMonthLastWeekday() extends StepValue {
    def constrain(d: Direction): Direction = {
      // Walks back from the month's last day to its last Monday–Friday date.
      val allowed = minusDaysUntil(d.dt.withDayOfMonth(d.dt.dayOfMonth().getMaximumValue), isWeekday)
      if (d.dt == allowed) d
      else if (allowed.isBefore(d.dt)) Up(d.dt.plusMonths(1).withFields(ResetDay))
      else Down(allowed.withFields(ResetHour))
    }
  }

  case class MonthsValue(set: TreeSet[Int]) extends StepValue {
    require(! set.isEmpty)
    def constrain(d: Direction): Direction = {
      val m = d.dt.getMonthOfYear
      if (set.contains(m)) d
      else {
        set.filter(_ > m).headOption match {
          case Some(nm) => Down(d.dt.withMonthOfYear(nm).withFields(ResetDay))
          case _ => Up(d.dt.plusYears(1).withMonthOfYear(set.head).withFields(ResetDay))
        }
      }
    }
  }

  /**
   * Joda numbers days from 1 (Monday) to 7 (Sunday). Without a match the time steps forward to the
   * next listed day of week, wrapping to the smallest one, and answers Down even if it crossed
   * into another month; Months, the next field searched, re-checks that.
   */
  case class DaysOfWeekValue(set: TreeSet[Int]) extends StepValue {
    def constrain(d: Direction): Direction = {
      val dow = d.dt.getDayOfWeek
      if (set.contains(dow)) d
      else {
        val ndow = set.filter(_ > dow).headOption.getOrElse(set.head)
        var next = d.dt.plusDays(1)
        while (next.getDayOfWeek != ndow) next = next.plusDays(1)
        Down(next.withFields(ResetHour))
      }
    }
  }

  case class DaysOfWeekLast(dow: Int) extends StepValue {
    def constrain(d: Direction): Direction = {
      val allowed = getLastOfMonth(dow, d.dt)
      if (d.dt == allowed) d
      else if (d.dt.isAfter(allowed)) Up(d.dt.plusDays(1).withFields(ResetHour))
      else Down(allowed.withFields(ResetHour))
    }
  }

  /**
   * Allows only the count-th given weekday of the month. Once that date is passed, it retries from
   * the first of the next month by calling itself.
   */
  case class DaysOfWeekCount(dow: Int, count: Int) extends StepValue with LoggingHelper2 {
    def constrain(d: Direction): Direction = {
      val allowed = getNthOfMonth(dow, count, d.dt)
      if (d.dt == allowed) d
      else if (d.dt.isAfter(allowed)) constrain(Down(d.dt.plusMonths(1).withFields(ResetDay)))
      else Down(allowed.withFields(ResetHour))
    }
  }

  /**
   * Past the last listed year no time can match, so Fail ends the search.
   */
  case class YearsValue(set: TreeSet[Int]) extends StepValue {
    def constrain(d: Direction): Direction = {
      val y = d.dt.getYear
      if (set.contains(y)) d
      else {
        set.filter(_ > y).headOption match {
          case Some(ny) => Down(d.dt.withYear(ny).withFields(ResetMonth))
          case _ => Fail(d.dt)
        }
      }
    }
  }

  object Seconds extends Step {
    val range = Range(0, 59)
    def parse(s: String): StepValue = SecondsValue(simpleParse(range, s, plainToInt(range)))
  }

  object Minutes extends Step {
    val range = Range(0, 59)
    def parse(s: String): StepValue = MinutesValue(simpleParse(range, s, plainToInt(range)))
  }

  object Hours extends Step {
    val range = Range(0, 23)
    def parse(s: String): StepValue = HoursValue(simpleParse(range, s, plainToInt(range)))
  }

  object DaysOfMonth extends Step {
    val range = Range(1, 31)

    /**
     * '?' means no constraint. 'L' is the last day, 'L-n' is n days before it, 'nW' is the weekday
     * nearest day n, and 'LW' or 'WL' is the last weekday. Anything else without L or W is a plain
     * list or range.
     */
    def parse(s: String): StepValue = {
      if (s == "?") NoSpecValue
      else if (! s.contains("L") && ! s.contains("W")) DaysOfMonthValue(simpleParse(range, s, plainToInt(range)))
      else if (s == "L") DaysOfMonthLast(0)
      else if (s == "LW" || s == "WL") DaysOfMonthLastWeekday()
      else if (s.startsWith("L-")) {
        DaysOfMonthLast(plainToInt(Range(0, 31))(s.substring(2)))
      } else if (s.endsWith("W")) DaysOfMonthWeekday(plainToInt(Range(0, 31))(s.substring(0, s.length - 1)))
      else throw new ParseException("Can't parse days of month " + s, 0)
    }
  }

  object Months extends Step {
    def parse(s: String): StepValue = MonthsValue(simpleParse(Range(1, 12), s, monthToInt))
  }

  object DaysOfWeek extends Step {
    /**
     * A lone 'L' becomes {6}, Saturday in Joda numbering. 'xL' is the month's last day x, and
     * 'x#n' is its n-th, so MON#2 is the second Monday.
     */
    def parse(s: String): StepValue = {
      if (s == "?") NoSpecValue
      else if (s == "L") DaysOfWeekValue(TreeSet(6))
      else if (! s.contains("L") && ! s.contains("#")) DaysOfWeekValue(simpleParse(Range(1, 7), s, dayToInt))
      else if (s.endsWith("L")) DaysOfWeekLast(dayToInt(s.substring(0, s.length - 1)))
      else {
        val idx = s.indexOf("#")
        val day = dayToInt(s.substring(0, idx))
        val count = plainToInt(Range(1, 5))(s.substring(idx + 1))
        DaysOfWeekCount(day, count)
      }
    }
  }

  object Years extends Step {
    val range = Range(1970, 2099)
    def parse(s: String): StepValue = YearsValue(simpleParse(range, s, plainToInt(range)))
  }

  trait Step {
    def parse(s: String): StepValue
  }

  /**
   * Field order as written in the string; build pairs each text field with the Step at the same
   * position.
   */
  val Steps: List[Step] = List(Seconds, Minutes, Hours, DaysOfMonth, Months, DaysOfWeek, Years)

  def isWeekday(dt: DT): Boolean = {
    val dow = dt.getDayOfWeek
    dow >= 1 && dow <= 5
  }

  def isWeekday(dt: DateTime): Boolean = {
    val dow = dt.getDayOfWeek
    dow >= 1 && dow <= 5
  }

  @tailrec
  final def minusDaysUntil(dt: DT, fn: DT => Boolean): DT = {
    if (fn(dt)) dt else minusDaysUntil(dt.minusDays(1), fn)
  }

  @tailrec
  final def plusDaysUntil(dt: DT, fn: DT => Boolean): DT = {
    if (fn(dt)) dt else plusDaysUntil(dt.plusDays(1), fn)
  }

  /**
   * withDayOfWeek stays in the same Monday-based week, so from the 1st it can land in the previous
   * month, and the seven-day push corrects that. Example: Tuesday, count 3, in a month starting on
   * a Thursday gives first = the 6th and a result of the 20th.
   */
  def getNthOfMonth(dow: Int, count: Int, dt: DT): DT = {
    val test = dt.withDayOfMonth(1).withDayOfWeek(dow)
    val first =
      if (test.getMonthOfYear != dt.getMonthOfYear) test.plusDays(7)
      else test
    (1 until count).foldLeft(first)((x, i) => x.plusDays(7))
  }

  /**
   * The weekday can fall in the next month. Friday, when the month ends on Wednesday the 30th,
   * lands on the 2nd, and stepping back seven days gives the 25th.
   */
  def getLastOfMonth(dow: Int, dt: DT): DT = {
    val last = dt.withDayOfMonth(dt.dayOfMonth().getMaximumValue).withDayOfWeek(dow)
    if (last.getMonthOfYear != dt.getMonthOfYear) last.minusDays(7) else last
  }

  /**
   * Days beyond the month are capped at its last day. Saturday moves back to Friday, or forward to
   * Monday the 3rd if it is the 1st. Sunday moves to Monday, or back to Friday if it ends the
   * month.
   */
  def getClosestWeekday(dom: Int, dt: DT): DT = {
    val base = dt.withDayOfMonth(math.min(dom, dt.dayOfMonth().getMaximumValue))
    if (isWeekday(base)) base
    else {
      if (base.getDayOfWeek == 6)
        if (base.getDayOfMonth > 1) base.minusDays(1) else base.plusDays(2)
      else if (base.plusDays(1).getMonthOfYear == base.getMonthOfYear) base.plusDays(1)
      else base.minusDays(2)
    }
  }

  val MON = "MON"
  val TUE = "TUE"
  val WED = "WED"
  val THU = "THU"
  val FRI = "FRI"
  val SAT = "SAT"
  val SUN = "SUN"
  /**
   * The first slot is a placeholder, so each name's index equals its Joda day number, MON 1 to SUN
   * 7.
   */
  val DayNames = Array("", MON, TUE, WED, THU, FRI, SAT, SUN)

  val MonthNames = Array[String]("", "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")

  val FYEAR = DateTimeFieldType.year
  val FMONTH = DateTimeFieldType.monthOfYear
  val FDAY = DateTimeFieldType.dayOfMonth
  val FHOUR = DateTimeFieldType.hourOfDay
  val FMINUTE = DateTimeFieldType.minuteOfHour
  val FSECOND = DateTimeFieldType.secondOfMinute

  /**
   * Each Partial zeroes the fields finer than the one being changed; ResetDay and ResetMonth also
   * set the day and month to 1.
   */
  val ResetMinute = new Partial(Array(FMINUTE, FSECOND), Array(0, 0))
  val ResetHour = new Partial(Array(FHOUR, FMINUTE, FSECOND), Array(0, 0, 0))
  val ResetDay = new Partial(Array(FDAY, FHOUR, FMINUTE, FSECOND), Array(1, 0, 0, 0))
  val ResetMonth = new Partial(Array(FMONTH, FDAY, FHOUR, FMINUTE, FSECOND), Array(1, 1, 0, 0, 0))

  /**
   * Each comma-separated element is a value, an a-b range or '*', optionally followed by /step,
   * where the step runs from 1 to the field maximum. A single value with a step runs to the field
   * maximum. For minutes, '5/15' gives 5, 20, 35, 50. The TreeSet drops duplicates and sorts,
   * which the constrain methods rely on.
   */
  def simpleParse(fullRange: Range, s: String, ti: String => Int): TreeSet[Int] = {
    val ret = new scala.collection.mutable.ArrayBuffer[Int]()
    s.split(",").foreach(s => {
      val slashPos = s.indexOf("/")
      val every = if (slashPos >= 0) plainToInt(Range(1, fullRange.to))(s.substring(slashPos + 1)) else 1
      val prefix = if (slashPos >= 0) s.substring(0, slashPos) else s
      val dashPos = prefix.indexOf("-")
      val range = {if (dashPos > 0) Range(ti(prefix.substring(0, dashPos)), ti(prefix.substring(dashPos + 1)))
      else {
        prefix match {
          case "*" => fullRange
          case x => if (slashPos >= 0) Range(ti(prefix), fullRange.to) else {val i = ti(prefix); Range(i, i)}
        }
      }}
      range.from to range.to by every foreach (ret += _)
    })
    TreeSet.empty[Int] ++ ret
  }

  /**
   * Curried, so a field's range can be fixed once and the rest passed as the converter.
   */
  def plainToInt(range: Range)(s: String): Int = {
    val ret =
      try {s.toInt} catch {case e: NumberFormatException =>
        throw new ParseException("Can't parse " + s + " as an integer", 0)}
    if (ret < range.from || ret > range.to) throw new ParseException("Can't parse " + s, 0)
    else ret
  }

  def monthToInt(s: String): Int = {
    val monthIdx = MonthNames.indexOf(s)
    if (monthIdx > 0) monthIdx else {
      val ret =
        try {s.toInt} catch {case e: NumberFormatException =>
          throw new ParseException("Can't parse " + s + " as a month or integer", 0)}
      if (ret < 1 || ret > 12) throw new ParseException("Can't parse month " + s, 0)
      else ret
    }
  }

  /**
   * Accepts MON to SUN or the numbers 1 to 7 in Joda numbering; 0 is also taken as Sunday.
   */
  def dayToInt(s: String): Int = {
    val dayIdx = DayNames.indexOf(s)
    if (dayIdx > 0) dayIdx else {
      val i =
        try {s.toInt} catch {case e: NumberFormatException =>
          throw new ParseException("Can't parse " + s + " as a day or integer", 0)}
      i match {
        case i: Int if (i >= 1 && i <= 7) => i
        case 0 => 7
        case _ => throw new ParseException("Can't parse " + s + " as a day (0-6) or (SUN-SAT)", 0)
      }
    }
  }
}

class CronExp(val cronString: String, val timeZone: DateTimeZone) {
  import CronExp._

  /**
   * stepValues runs from year (index 0) to second (index 6). When an Up reaches the year, every
   * field is applied once from Down. The time is returned only if none of them moves it; otherwise
   * the whole descent restarts from that time.
   */
  case class CronValues(stepValues: Array[StepValue]) {
    @tailrec
    final def getConstrainedTime(d: Direction, idx: Int): Option[DT] = {
      val nd = stepValues(idx).constrain(d)
      nd match {
        case Fail(dt) => None
        case Up(time) =>
          if (idx == 0) {
            val check = stepValues.foldLeft[Direction](Down(time))((x, step) => step.constrain(x))
            if (check.dt == time) Some(time) else getConstrainedTime(Down(time), 0)
          }
          else getConstrainedTime(nd, idx - 1)
        case Down(time) => getConstrainedTime(nd, idx + 1)
      }
    }
  }

  /**
   * Upper-casing with a fixed locale lets lower-case names and the L and W markers match. Parse
   * errors throw during construction.
   */
  val values = build(split(normalizeCron(cronString.toUpperCase(Locale.US))))

  /**
   * Starts one second after dt with milliseconds cleared, so any result is strictly later and
   * falls on a whole second.
   */
  def getTimeAfter(dt: ReadableDateTime): Option[DateTime] =
    values.getConstrainedTime(Down(dt.toDateTime.withZone(timeZone).toLocalDateTime.plusSeconds(1).withMillisOfSecond(0)), 0).
      map(fix(timeZone, _))

  def getNextValidTimeAfter(d: Date): Date = {
    getTimeAfter(new DateTime(d.getTime)).map(dt => new Date(dt.getMillis)).getOrElse(null)
  }

  /**
   * A local time inside a daylight-saving gap has no instant, so it moves forward a minute at a
   * time: 02:30 in a 02:00–03:00 gap becomes 03:00.
   */
  private def fix(tz: DateTimeZone, d: DT): DateTime = {
    var x = d
    while (tz.isLocalDateTimeGap(x)) {
      x = x.plusMinutes(1)
    }
    x.toDateTime(tz)
  }

  /**
   * Six fields get '*' appended as the year; any count other than six or seven is rejected.
   */
  private def normalizeCron(s: String): String = {
    val parts = split(s)
    if (parts.length == Steps.length) s
    else if (parts.length == Steps.length - 1) s.trim + " *"
    else throw new ParseException("Can't parse " + s + " as cron - invalid number of parts (" + parts.length + ")", 0)
  }

  private def split(s: String): Array[String] = s.trim.split(Array(' ', '\t')).filter(_.length > 0)

  /**
   * Reversing puts the year first and seconds last, the order CronValues walks.
   */
  private def build(parts: Array[String]): CronValues = {
    require(parts.length == Steps.length)
    val stepValues = parts.zip(Steps).map(x => x._2.parse(x._1))
    CronValues(stepValues.reverse)
  }
}
