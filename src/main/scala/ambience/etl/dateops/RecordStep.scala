package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.timeops.TimeUtil
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonNull, BsonString, BsonValue}

import java.time.temporal.{ChronoUnit, Temporal, TemporalAccessor}
import java.time.{LocalDate, LocalTime}
import scala.util.Try

/**
 * A step of the date, time and timestamp categories: its settings are an Info (I), shown as panel items and saved
 * back as they are; when the chain is built the settings give a function of each record. A record the function
 * refuses (a value that is no date, time or timestamp) is logged as an error and passed on unchanged.
 */
abstract class RecordStep[I](using Decoder[I], Encoder[I]) extends PanelBuilder {
  import RecordStep.*

  def defaults: I

  def items(info: I): List[Panel.Item]

  /** The function of each record with these settings, or why the settings can't be used. */
  def record(info: I): Either[String, ETLRecord => Either[String, ETLRecord]]

  /** The settings over the defaults, so that those the panel leaves out keep theirs. */
  def read(json: Json): Decoder.Result[I] = defaults.asJson.deepMerge(json).as[I]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    read(step.json).leftMap(error(step, _))
      .flatMap(info => record(info).leftMap(msg => BuildError(s"${stepType.id}: $msg", Some(step))))
      .map(f => (from: Observable[ETLRecord]) => from.mapEval { doc =>
        Try(f(doc)).toEither.leftMap(_.getMessage).flatten
          .fold(msg => cxt.logRecord(doc, LogMessage.Error(msg)), Task.now)
      })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    Task(Panel(items(read(step.json).getOrElse(defaults))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(read(results).bimap(_.message, info => step.copy(json = info.asJson)))
}

object RecordStep {
  /** Reads a record's value as an A, or says why it is not one. */
  type Read[A] = (String, BsonValue) => Either[String, A]

  val date: Read[LocalDate] = (field, v) => v match {
    case s: BsonString => DateUtil.maybeParse(s.getValue).toRight(s"Field:$field is not a date (yyyy-MM-dd): ${s.getValue}")
    case _             => Left(s"Field:$field is not a date (yyyy-MM-dd)")
  }

  val time: Read[LocalTime] = (field, v) => v match {
    case s: BsonString => TimeUtil.maybeParse(s.getValue).toRight(s"Field:$field is not a time (HH:mm:ss): ${s.getValue}")
    case _             => Left(s"Field:$field is not a time (HH:mm:ss)")
  }

  val timestamp: Read[Long] = (field, v) => v match {
    case t: BsonDateTime => Right(t.getValue)
    case _               => Left(s"Field:$field is not a timestamp")
  }

  val string: Read[String] = (field, v) => v match {
    case s: BsonString => Right(s.getValue)
    case _             => Left(s"Field:$field is not a string")
  }

  val number: Read[Long] = (field, v) =>
    if (v.isNumber) Right(v.asNumber.longValue) else Left(s"Field:$field is not a number")

  /** Dates or times: how a record holds one (ISO text), how to read, write, make and take one from parsed text. */
  final case class Kind[A <: Temporal](name: String, read: Read[A], parse: String => Option[A], toBson: A => BsonValue,
                           from: TemporalAccessor => A, now: () => A)

  val DateKind: Kind[LocalDate] = Kind("date (yyyy-MM-dd)", date, DateUtil.maybeParse, DateUtil.toBson, LocalDate.from, () => LocalDate.now)
  val TimeKind: Kind[LocalTime] = Kind("time (HH:mm:ss)", time, TimeUtil.maybeParse, TimeUtil.toBson, LocalTime.from, () => LocalTime.now)

  /** A present value of the field (null counts as absent), read as an A. */
  def value[A](doc: ETLRecord, field: String, read: Read[A]): Option[Either[String, A]] =
    BsonETL.get(doc, field).filterNot(_.isInstanceOf[BsonNull]).map(read(field, _))

  /** The record with f of its field's value in output (the field itself when output is blank); unchanged without the field. */
  def update[A](doc: ETLRecord, field: String, output: String, read: Read[A])(f: A => Either[String, BsonValue]): Either[String, ETLRecord] =
    value(doc, field, read).fold(Right(doc))(_.flatMap(f).map(BsonETL.put(doc, Util.safeFieldName(output, field), _)))

  /** The record with f of its two fields' values in output (field1 when output is blank); unchanged without either. */
  def update2[A, B](doc: ETLRecord, field1: String, read1: Read[A], field2: String, read2: Read[B], output: String)
                   (f: (A, B) => Either[String, BsonValue]): Either[String, ETLRecord] =
    (value(doc, field1, read1), value(doc, field2, read2)) match {
      case (Some(a), Some(b)) => (a, b).tupled.flatMap(f.tupled).map(BsonETL.put(doc, Util.safeFieldName(output, field1), _))
      case _                  => Right(doc)
    }

  def put(doc: ETLRecord, output: String, v: BsonValue): ETLRecord = BsonETL.put(doc, output, v)

  def unit(name: String): Either[String, ChronoUnit] =
    ChronoUnit.values.find(_.name.equalsIgnoreCase(name)).toRight(s"Unknown unit $name")

  def choices(values: String*): List[Panel.SelectChoice] = values.toList.map(v => Panel.SelectChoice(v, Json.fromString(v)))

  def field(value: String): Panel.Item = PanelItem.text("field", "Field", value)
  def output(value: String): Panel.Item = PanelItem.text("output", "Output", value)
  def unitSelect(value: String, units: String*): Panel.Item = PanelItem.select("unit", "Unit", Json.fromString(value), choices(units*))
}
