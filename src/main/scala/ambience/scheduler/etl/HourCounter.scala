/*
 * Counts, for each ETL record, the hourly instants between two timestamp fields that fall inside
 * every included calendar and outside every excluded one, and stores that count in a result field.
 * Step configuration is JSON decoded as Info. buildPanel, with calendar names from loadCalendars,
 * renders the editing form, and savePanel turns the form results back into step JSON. build turns
 * the configuration into a flow. run loads the calendar state once per stream, then for each
 * record reads both timestamps, calls countHours and writes the result with update.
 */
package ambience.scheduler.etl

import java.time.{ZonedDateTime, ZoneId, Instant}

import org.bson.{BsonInt64, BsonDateTime, BsonString}
import org.mongodb.scala.bson.BsonInt32

import monix.eval.Task

import monix.reactive.Observable

import cats.implicits._

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

import com.alvator.arch.{Clock, Elixir, LogMessage}
import com.alvator.bson.BsonETL
import com.alvator.codex.{CodexFilter, CodexFindOptions}

import ambience.arch.{EitherTELM, TELM}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice

import ambience.scheduler.calendar.{CalendarTester, CalendarState, CalendarManager}
import ambience.scheduler.Collections
import ambience.scheduler.CalendarModel.Calendar

import ambience.etl.Builder.Context
import ambience.etl.ETLStepType
import ambience.etl.serverui.{PanelItem, PanelBuilder}

import ambience.etl.{ETLRecord, BsonFlow, BuildError, ETLStep}

object HourCounter extends PanelBuilder {
  
  lazy val clock = Elixir.get[Clock]
  
  val OneHourMs = 1000L * 60 * 60
  
  val stepType = ETLStepType("scheduler.HourCounter")
  
  final case class Info(
    timestampField1: String = "",
    timestampField2: String = "",
    resultField: String = "countHours",
    includeCalendars: List[CalendarInfo] = Nil,
    excludeCalendars: List[CalendarInfo] = Nil)
  
  final case class CalendarInfo(calendar: String)
  
  /**
   * Default JSON for Info; merging step JSON over it fills absent keys with these defaults.
   */
  val InfoJson = Info().asJson
  
  val CalJson = Json.obj("calendar" -> Json.fromString(""))
  
  final case class Constraints(
    in: List[Calendar],
    out: List[Calendar])
  
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A decode failure silently falls back to Info() defaults, so the form still opens.
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    loadCalendars().map { calendars =>
      val ts1 = PanelItem.text("timestampField1", "From Field", info.timestampField1)
      val ts2 = PanelItem.text("timestampField2", "To Field", info.timestampField2)
      
      val result = PanelItem.text("resultField", "Result Field", info.resultField)
      
      val incName = PanelItem.select("calendar", "Include", CalJson, calendars)
      val excName = PanelItem.select("calendar", "Exclude", CalJson, calendars)
      
      val incPanel = Panel(List(incName))
      val excPanel = Panel(List(excName))
      
      val inc = PanelItem.multi("includeCalendars", "Include", incPanel, info.includeCalendars.map(_.asJson))
      val exc = PanelItem.multi("excludeCalendars", "Exclude", excPanel, info.excludeCalendars.map(_.asJson))
      
      Panel(List(ts1, ts2, result, inc, exc))
    }
  }
  
  def loadCalendars(): Task[List[SelectChoice]] = {
    val filter  = CodexFilter.Exists("name")
    val options = CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name"))
    
    Collections.calendarCltnT.flatMap { coll =>
      coll.findO(filter, options).flatMap(selectChoice).toListL
    }
  }
  
  /**
   * Documents lacking a string _id or a string name yield no choice; the choice value is the name,
   * which is what CalendarInfo stores.
   */
  def selectChoice(doc: org.mongodb.scala.bson.collection.immutable.Document): Observable[SelectChoice] = {
    Observable.fromIterable (
      for {
        id    <- doc.get[BsonString]("_id").map(_.getValue)
        name  <- doc.get[BsonString]("name").map(_.getValue)
      } yield SelectChoice(name, Json.fromString(name))
    )
  }
  
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // Re-encoding the decoded Info keeps only Info's fields; a decode failure returns circe's
      // message as Left.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }
  
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    
    // Decode failures are turned into a BuildError by error; on success the flow closes over the
    // decoded Info.
    json.as[Info].bimap(error(step, _), info =>
      (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )
  }
  
  def loadState(): Task[CalendarState] = {
    Collections.calendarCltnT.flatMap { coll =>
      coll.findO(CodexFilter.Exists("name")).toListL.map { reply =>
        CalendarState(reply.flatMap(CalendarManager.extract(_)))
      }
    }
  }
  
  /**
   * Calendar state is loaded once per subscription, before any record is processed, and then
   * shared by every record.
   */
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = for {
    state <- Observable.fromTask(loadState())
    ret   <- from.mapEval(run(cxt, info, state))
  } yield ret
  
  /**
   * Accepts a BSON datetime or an int64 as epoch milliseconds; any other type, or a missing field,
   * yields a warning instead of a value.
   */
  def getTimestamp(doc: ETLRecord, field: String): TELM[Long] = Task {
    BsonETL.get(doc, field) match {
    case Some(value)  => value match {
    case ts: BsonDateTime => Right(ts.getValue)
    case ts: BsonInt64    => Right(ts.getValue)
    case x                => Left(LogMessage.Warn("Invalid timestamp: " + x))
    }
    case None         => Left(LogMessage.Warn("Missing timestamp: " + field))
    }
  }
  
  /**
   * Any Left short-circuits the later steps and is passed, with the original record, to
   * cxt.logRecord.
   */
  def run(cxt: Context, info: Info, state: CalendarState)(doc: ETLRecord): Task[ETLRecord] = {
    val ret = for {
      ts1   <- EitherTELM(getTimestamp(doc, info.timestampField1))
      ts2   <- EitherTELM(getTimestamp(doc, info.timestampField2))
      count <- EitherTELM(countHours(ts1, ts2, info, state))
      ret   <- EitherTELM(update(doc, info, count))
    } yield ret
    
    ret.value.flatMap {
    case Right(doc)   => Task.now(doc)
    case Left(err)    => cxt.logRecord(doc, err)
    }
  }
  
  // Counts the hourly steps from ts1 to ts2 that satisfy the included and excluded calendars
  def countHours(ts1: Long, ts2: Long, info: Info, state: CalendarState): TELM[Int] = {
    // An empty or reversed interval counts zero without looking up any calendar.
    if(ts1 >= ts2) Task.now(Right(0)) else {
      // Each configured name contributes only what state.getByName returns for it.
      val calendarsIn  = info.includeCalendars.flatMap(c => state.getByName(c.calendar))
      val calendarsOut = info.excludeCalendars.flatMap(c => state.getByName(c.calendar))
      
      val constraints = Constraints(calendarsIn, calendarsOut)
      
      // Hours are tested in the JVM default zone, not in each calendar's own zone.
      val zoneId = ZoneId.systemDefault
      
      // The range starts at ts1 and includes ts2 when it lands exactly on a step: ts1=0, ts2=2h
      // gives 0, 1h, 2h (three instants), while ts2=90min gives 0 and 60min (two).
      val count = ts1.to(ts2, OneHourMs)
        .map(ms => ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), zoneId))
        .filter(isTimeAllowed(constraints)).size
      
      Task.now(Right(count))
    }
  }
  
  /**
   * With no calendars on either list, forall is true on both sides, so every hour counts.
   */
  private def isTimeAllowed(constraints: Constraints)(timestamp: ZonedDateTime): Boolean =
    constraints.in.forall(CalendarTester.matches(_, timestamp)) &&
    constraints.out.forall(!CalendarTester.matches(_, timestamp))
  
  def update(doc: ETLRecord, info: Info, count: Int): TELM[ETLRecord] = Task.now {
    // The count is written as a 32-bit BSON integer under resultField.
    Right(BsonETL.put(doc, info.resultField, BsonInt32(count)))
  }
  
  def constrain(info: Info, calendar: Calendar, ms: Long): Long = {
    val zoneId = CalendarTester.lookupTimezone(calendar)
    
    ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), zoneId) match {
    case afterTime if(CalendarTester.matches(calendar, afterTime)) => ms
    case _                                                         => ms
    }
  }
}
