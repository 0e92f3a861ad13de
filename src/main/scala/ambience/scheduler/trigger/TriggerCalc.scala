/*
 * Works out when a trigger should fire next. The companion's run builds a calculator and wraps its
 * synchronous result in an already-completed Task. At construction the class resolves the
 * trigger's inclusive and exclusive calendars and its time zone, and parses the cron expression
 * once. It also fixes a search window from the clock's current time to WindowYears later. run then
 * steps through cron fire times until one passes the calendar checks or the window ends.
 */
package ambience.scheduler.trigger

import java.text.ParseException
import java.time.{Instant => JInstant, ZoneId, ZonedDateTime}

import ambience.scheduler.Model.{Instant => ModelInstant}
import ambience.scheduler.SchedulerModule.WindowYears
import ambience.scheduler.calendar.CalendarState
import ambience.scheduler.calendar.CalendarTester.{matches => calendarMatches}
import ambience.scheduler.util.CronExp
import ambience.scheduler.{Model, SchedulerUtil}
import com.alvator.arch.{Clock, LoggingHelper2}
import monix.eval.Task

import scala.annotation.tailrec

object TriggerCalc extends LoggingHelper2 {

  def run(clock: Clock, trigger: Model.Trigger, calendarState: CalendarState): Task[Result] = {
    val tc = new TriggerCalc(clock, trigger, calendarState)
    Task.now(tc.run())
  }

  sealed trait Result
  final case class NextTime(value: ModelInstant) extends Result
  case object Completed                          extends Result
  final case class CronError(msg: String)        extends Result
}

class TriggerCalc(clock: Clock, trigger: Model.Trigger, calendarState: CalendarState) {
  import TriggerCalc._
  import SchedulerUtil.{buildCronExpression, cronExpression}

  /**
   * Calendar ids that calendarState has no entry for add nothing, so they impose no constraint.
   */
  val calendarsIn  = trigger.constraints.calendarsInclusive.flatMap(id => calendarState.get(id))
  val calendarsOut = trigger.constraints.calendarsExclusive.flatMap(id => calendarState.get(id))

  val zoneId: ZoneId =
    opts(trigger.constraints.timeZone)
      .map(ZoneId.of)
      .getOrElse(ZoneId.systemDefault())

  val startTime = getDateTime(clock.now)
  val endTime   = startTime.plusYears(WindowYears)

  val cronString                         = cronExpression(trigger.info.cron)
  val maybeCronExp: Either[ParseException, CronExp] = buildCronExpression(cronString, zoneId)

  def run(): Result = {
    log.info(
      "testing calendars" +
        s" in=${calendarsIn.map(_.name).sorted.mkString(",")}" +
        s" out=${calendarsOut.map(_.name).sorted.mkString(",")}"
    )

    // A disabled trigger reports Completed without looking at the cron expression, so a malformed
    // cron on a disabled trigger never yields CronError.
    if (trigger.enabled) {
      val afterTime = ZonedDateTime.ofInstant(JInstant.ofEpochMilli(clock.now), zoneId)
      maybeCronExp match {
        case Right(cronExp) => getFireTimeAfter(cronExp, afterTime) match {
          case Some(result) => NextTime(ModelInstant(result.toInstant.toEpochMilli))
          case None         => Completed
        }
        case Left(err) => CronError(err.getMessage)
      }
    }
    else
      Completed
  }

  /**
    * @return the next fire time after afterTime that the calendars allow, or None if there is none up to endTime
    */
  @tailrec
  final def getFireTimeAfter(cronExp: CronExp, afterTime: ZonedDateTime): Option[ZonedDateTime] = {
    def getTime(afterTime: ZonedDateTime): Option[ZonedDateTime] =
      // A cron time later than endTime counts as no time, which makes run report Completed.
      cronExp.getTimeAfter(constrain(afterTime)).flatMap(d => if (d.isAfter(endTime)) None else Some(d))

    if (afterTime.isAfter(endTime)) None
    else getTime(afterTime) match {
      // A rejected time becomes the next starting point. The recursion stops at the first allowed
      // time or when the cron has no time left within the window.
      case Some(zdt) => if (isTimeAllowed(zdt)) Some(zdt) else getFireTimeAfter(cronExp, zdt)
      case None      => None
    }
  }

  /**
   * Clamps the search start to startTime, so an afterTime earlier than now never yields a past
   * fire time.
   */
  private def constrain(d: ZonedDateTime): ZonedDateTime =
    if (startTime.isAfter(d)) startTime else d

  /**
   * A time is allowed only if every inclusive calendar matches it and no exclusive calendar does.
   * An empty list passes, because forall on an empty list is true.
   */
  private def isTimeAllowed(timestamp: ZonedDateTime): Boolean = {
    def isIn =
      calendarsIn.forall(c => calendarMatches(c, timestamp))
    def isOut =
      calendarsOut.forall(c => !calendarMatches(c, timestamp))

    isIn && isOut
  }

  private def getDateTime(ms: Long): ZonedDateTime =
    JInstant
      .ofEpochMilli(ms)
      .atZone(zoneId)

  /**
   * Only an exact empty string counts as absent.
   */
  private def opts(s: String): Option[String] =
    if (s.isEmpty) None else Some(s)
}
