/*
 * Predicts which enabled triggers will fire in each of the 1440 minutes of the current local day.
 * resultT loads the calendar state and streams enabled triggers. For each trigger, run walks its
 * cron fire times, and bumpValue records every time its calendars allow in the shared minute
 * array. Slots are then sorted and returned with the time zone name and configured rules.
 */
package ambience.scheduler.forecast

import java.time._
import java.time.format.TextStyle
import java.util.Locale

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.util.Try

import com.alvator.arch.{Clock, Elixir}
import com.alvator.codex.CodexFilter._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

import ambience.arch.Arch.opts
import ambience.module.UserDB.User
import ambience.scheduler.CalendarModel.Calendar
import ambience.scheduler.Model._
import ambience.scheduler.calendar.{CalendarManager, CalendarState, CalendarTester}
import ambience.scheduler.trigger.TriggerIO.decodeTrigger
import ambience.scheduler.util.CronExp
import ambience.scheduler.{Collections, Forecast, ForecastRule, SchedulerUtil}

class Forecaster() {

  import Forecaster._

  val today    = LocalDateTime.now.toLocalDate
  /**
   * One second before midnight, so getTimeAfter can yield 00:00:00 itself; end becomes 23:59:59
   * today, which is excluded.
   */
  val start    = ZonedDateTime.of(today.atStartOfDay(), ZoneId.systemDefault()).minusSeconds(1)
  val startMs  = start.plusSeconds(1).toInstant.toEpochMilli // start at 00:00
  val end      = start.plusDays(1)
  /**
   * Per-minute lists of trigger names; a name repeats if its trigger fires several times within
   * that minute.
   */
  val array    = Array.fill[List[String]](24 * 60)(Nil)

  def resultT: Task[Forecast] =
    for {
      cstate <- CalendarManager.loadState()
      // completedL waits for every trigger before the array is read.
      _      <- getEnabledTriggersO().map(t => buildArray(cstate, t)).completedL
    } yield Forecast(timeZone, rules, array.map(_.sorted).toList)

  def buildArray(cstate: CalendarState, t: Trigger): Unit = {
    val zoneId     = opts(t.constraints.timeZone).map(ZoneId.of).getOrElse(ZoneId.systemDefault())
    val cronString = SchedulerUtil.cronExpression(t.info.cron)
    val cc         = calCheck(cstate)(t)

    SchedulerUtil.buildCronExpression(cronString, zoneId).foreach(run(t.name, cc, _, start))
  }

  def bumpValue(zts: ZonedDateTime, triggerName: String): Unit = {
    // Minute-of-day slot, e.g. 13:45 gives 13*60+45 = 825.
    val idx = zts.getHour * 60 + zts.getMinute
    array(idx) = triggerName :: array(idx)
  }

  @tailrec
  final def run(triggerName: String, cc: CalendarCheck, cronExp: CronExp, zts: ZonedDateTime): Unit =
    if (zts.isBefore(end)) {
      cronExp.getTimeAfter(zts) match {
        case Some(next) =>
          if (next.isBefore(end)) {
            if (isTimeAllowed(cc, next)) {
              bumpValue(zts = next, triggerName = triggerName)
            }
            run(triggerName = triggerName, cc = cc, cronExp = cronExp, zts = next)
          }
        case None       =>
      }
    }

  def calCheck(cstate: CalendarState)(t: Trigger): CalendarCheck = {
    // Calendar names that cstate.get doesn't resolve are dropped.
    val calendarsIn  = t.constraints.calendarsInclusive.flatMap(cstate.get)
    val calendarsOut = t.constraints.calendarsExclusive.flatMap(cstate.get)
    CalendarCheck(cin = calendarsIn, cout = calendarsOut)
  }

  def getEnabledTriggersO(): Observable[Trigger] = {
    val filter = And(Exists("name"), Eq("enabled", BsonBoolean(true)))
    Observable
      .fromTask(Collections.triggersCltnT)
      .flatMap(coll => coll.findO(filter))
      .flatMap(doc => Observable.fromIterable(decodeTrigger(doc).toOption))
  }

  def constrain(startTime: ZonedDateTime, d: ZonedDateTime): ZonedDateTime =
    if (startTime.isAfter(d)) startTime else d

  def isTimeAllowed(cc: CalendarCheck, timestamp: ZonedDateTime): Boolean = {
    // Allowed only if every inclusive calendar matches and no exclusive one does; empty lists
    // allow any time.
    cc.cin.forall(calendar => CalendarTester.matches(calendar, timestamp)) &&
    cc.cout.forall(calendar => !CalendarTester.matches(calendar, timestamp))
  }

}

object Forecaster {

  final case class Range(start: Long, end: Long)
  final case class CalendarCheck(cin: List[Calendar], cout: List[Calendar])

  val OneMinuteMs: Long = 60000L

  lazy val clock: Clock = Elixir.get[Clock]

  val timeZone: String = ZoneId.systemDefault.getDisplayName(TextStyle.FULL, Locale.getDefault())

  lazy val rules: List[ForecastRule] = {
    import com.typesafe.config.Config

    val items = Elixir.get[Config].getConfigList("ambience.scheduler.forecast.rules").asScala.toList

    // entries missing "from" or "color" are skipped
    items.flatMap { cfg =>
      for {
        from  <- Try(cfg.getInt("from")).toOption
        color <- Try(cfg.getString("color")).toOption
      } yield ForecastRule(from, color)
    }
  }

  /**
   * A fresh instance per call, since the array and day bounds are per-forecast state.
   */
  def apply(user: User): Task[Forecast] = new Forecaster().resultT
}
