/*
 * Builds java.time adjusters that overwrite clock fields of a temporal, and converts LocalTime
 * values to and from ISO local-time BSON strings. The single-field adjusters treat a negative
 * value as "leave unchanged", so TimeAdjuster can chain all four and change only the fields it was
 * given. MaxAdjuster and MinAdjuster clamp a time against a base. fromDoc, toBson and maybeParse
 * share the formatter df, so a stored time parses back.
 */
package ambience.etl.timeops

import java.time.temporal.{ChronoField, Temporal, TemporalAdjuster}
import java.time.{LocalTime, Year}

import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

object TimeUtil {
  import java.time.format.DateTimeFormatter
  /**
   * Formats 9:05 as 09:05:00 and prints fractional seconds only when they are nonzero; parsing
   * also accepts 09:05.
   */
  val df: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_TIME

  // A negative value leaves the field unchanged.
  final case class ClockHour(value: Int = -1) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      if (value < 0) temporal
      else temporal `with` (ChronoField.HOUR_OF_DAY, value.toLong)
    }
  }

  final case class Minutes(value: Long = -1) extends TemporalAdjuster {

    override def adjustInto(temporal: Temporal): Temporal = {
      if (value < 0) temporal
      else temporal `with` (ChronoField.MINUTE_OF_HOUR, value)
    }
  }

  final case class Seconds(value: Long = -1) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      if (value < 0) temporal
      else temporal `with` (ChronoField.SECOND_OF_MINUTE, value)
    }
  }

  final case class Millis(value: Long = -1) extends TemporalAdjuster {
    /**
     * Setting MILLI_OF_SECOND replaces the whole nano-of-second, so 5 becomes 5,000,000 nanos and
     * any finer digits are dropped.
     */
    override def adjustInto(temporal: Temporal): Temporal = {
      if (value < 0) temporal
      else temporal `with` (ChronoField.MILLI_OF_SECOND, value)
    }
  }

  final case class TimeAdjuster(newHour: Int = -1,
                                newMinute: Int = -1,
                                newSec: Int = -1,
                                newMillis: Int = -1)
      extends TemporalAdjuster {
    /**
     * Sets hour, minute, second and then millis, skipping each negative one, so
     * TimeAdjuster(newHour = 9) turns 14:35:20 into 09:35:20.
     */
    override def adjustInto(temporal: Temporal): Temporal = {
      temporal `with` ClockHour(newHour) `with` Minutes(newMinute) `with` Seconds(
        newSec) `with` Millis(newMillis)
    }
  }

  final case class Day(value: Long) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal =
      temporal.`with`(ChronoField.DAY_OF_MONTH, value)
  }

  final case class YearDay(yyyy: Int, dd: Long) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      // Sets the year first and then the day of month, keeping the month; a day past the month's
      // end throws.
      temporal `with` (Year.of(yyyy)) `with` Day(dd)
    }
  }

  case object AdjustRetain extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = temporal
  }
  final case class MaxAdjuster(base: LocalTime) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      // Returns the later of the two as a LocalTime, not in the input's own type.
      val cdate = LocalTime.from(temporal)
      if (cdate.isAfter(base)) cdate else base
    }
  }
  final case class MinAdjuster(base: LocalTime) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      val cdate = LocalTime.from(temporal)
      // Returns base when it is earlier and otherwise the input unchanged, so 10:00 against base
      // 08:00 gives 08:00.
      if (base.isBefore(cdate)) base else temporal
    }
  }

  def fromDoc(doc: Document, field: String): Option[LocalTime] =
    // Gives None when the field is absent or its string is not a valid time.
    doc.get[BsonString](field) flatMap (bs => maybeParse(bs.getValue()))

  def toBson(dt: LocalTime): BsonString = BsonString(df.format(dt))

  def maybeParse(source: String): Option[LocalTime] =
    Try { LocalTime.parse(source, df) }.toOption
}
