/*
 * Binds one field of an ETLRecord to one parameter of a JDBC PreparedStatement, with one inserter
 * per SQL column kind. Each inserter holds the statement, the parameter index, the SQL type code
 * and the field name, and its apply reads the BSON value and calls the matching setter. When the
 * value is absent, of an unhandled BSON type or an unparseable date or time string, it binds NULL
 * with setNull instead. The char, byte and short inserters throw SQLException for values outside
 * their range. Each record needs apply on every column's inserter before the statement runs.
 */
package ambience.etl.jdbc

import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.sql._
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}
import ambience.etl.ETLRecord
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonBinary, BsonBoolean, BsonDateTime, BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonString}

import scala.util.Try

/**
 * Contract for one column binding: apply writes the named field into the statement at idx, and
 * dataType is the java.sql.Types code used when the field binds NULL.
 */
trait ColumnInserter {
  def apply(record: ETLRecord): Unit

  def dataType: Int

  def name: String

  def idx: Int

  override def toString(): String = s"${getClass.getSimpleName}(dataType=$dataType, name=$name, idx=$idx)"
}

final case class StringInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonString](name).map(_.getValue) match {
      case Some(s) => ps.setString(idx, s)
      case _       => ps.setNull(idx, dataType)
    }
}

final case class BooleanInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonBoolean](name).map(_.getValue) match {
      case Some(b) => ps.setBoolean(idx, b)
      case _       => ps.setNull(idx, dataType)
    }
}

final case class CharInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonString](name).map(_.getValue) match {
      // Only a one-character string is bound; a longer one such as "ab" raises SQLException rather
      // than being truncated.
      case Some(b) if b.length == 1 => ps.setString(idx, b)
      case Some(b)                  => throw new SQLException(s"Value $b is not a valid Char")
      case _                        => ps.setNull(idx, dataType)
    }
}

final case class IntInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonInt32](name).map(_.getValue) match {
      case Some(v) => ps.setInt(idx, v)
      case _       => ps.setNull(idx, dataType)
    }
}

final case class ByteInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonInt32](name).map(_.getValue) match {
      // Range check keeps the narrowing cast from wrapping: 100 binds as is, while 200 would wrap
      // to -56 and so raises SQLException instead.
      case Some(v) if v >= Byte.MinValue.toInt && v <= Byte.MaxValue.toInt => ps.setByte(idx, v.toByte)
      case Some(v)                                                         => throw new SQLException(s"Value $v is not a valid Byte")
      case _                                                               => ps.setNull(idx, dataType)
    }
}

final case class ShortInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonInt32](name).map(_.getValue) match {
      // Same guard for the short range -32768..32767, so 40000 raises SQLException rather than
      // wrapping.
      case Some(v) if v >= Short.MinValue.toInt && v <= Short.MaxValue.toInt => ps.setShort(idx, v.toShort)
      case Some(v)                                                           => throw new SQLException(s"Value $v is not a valid Short")
      case _                                                                 => ps.setNull(idx, dataType)
    }
}

final case class LongInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    // Both 64- and 32-bit integers widen to long; any other BSON type, a double for example, binds
    // NULL without raising.
    record.get(name) match {
      case Some(value: BsonInt64) => ps.setLong(idx, value.getValue)
      case Some(value: BsonInt32) => ps.setLong(idx, value.getValue)
      case _                      => ps.setNull(idx, dataType)
    }
}

final case class DoubleInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    // A BsonInt64 above 2^53 loses precision when widened to double.
    record.get(name) match {
      case Some(value: BsonDouble) => ps.setDouble(idx, value.doubleValue())
      case Some(value: BsonInt64)  => ps.setDouble(idx, value.doubleValue())
      case Some(value: BsonInt32)  => ps.setDouble(idx, value.doubleValue())
      case _                       => ps.setNull(idx, dataType)
    }
}

// a BigDecimal whose toString gives plain notation, without an exponent
class BigDecimalFixer(bd: BigDecimal) extends BigDecimal(bd.toPlainString) {
  /**
   * The superclass is built from the plain string, so the value's scale is rebuilt too: 1E+3
   * (scale -3) becomes 1000 (scale 0), and toString returns "1000" rather than the exponent form.
   */
  override def toString(): String =
    bd.toPlainString
}

final case class LegacyDecimalInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get(name) match {
      // Decimal128 and double values go through BigDecimalFixer so a driver reading toString sees
      // no exponent; longs and ints are bound directly, as a BigDecimal built from an integer has
      // scale 0 and prints plainly.
      case Some(value: BsonDecimal128) => ps.setBigDecimal(idx, new BigDecimalFixer(value.getValue.bigDecimalValue()))
      // new BigDecimal(double) keeps the exact binary expansion, so 0.1 binds as
      // 0.1000000000000000055511151231257827021181583404541015625, not 0.1.
      case Some(value: BsonDouble)     => ps.setBigDecimal(idx, new BigDecimalFixer(new BigDecimal(value.getValue)))
      case Some(value: BsonInt64)      => ps.setBigDecimal(idx, new BigDecimal(value.getValue))
      case Some(value: BsonInt32)      => ps.setBigDecimal(idx, new BigDecimal(value.getValue))
      case _                           => ps.setNull(idx, dataType)
    }
}

final case class DecimalInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get(name) match {
      case Some(value: BsonDecimal128) => ps.setBigDecimal(idx, value.getValue.bigDecimalValue())
      // Unlike the legacy variant, BigDecimal values are bound unchanged, so a small negative
      // scale can reach the driver as exponent notation.
      case Some(value: BsonDouble)     => ps.setBigDecimal(idx, new BigDecimal(value.getValue))
      case Some(value: BsonInt64)      => ps.setBigDecimal(idx, new BigDecimal(value.getValue))
      case Some(value: BsonInt32)      => ps.setBigDecimal(idx, new BigDecimal(value.getValue))
      case _                           => ps.setNull(idx, dataType)
    }
}

final case class DateInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter with LoggingHelper2 {

  override def apply(record: ETLRecord): Unit =
    // A string that is not an ISO local date binds NULL rather than failing the row.
    record.get[BsonString](name).map(_.getValue).flatMap(parseISOLocalDate) match {
      case Some(v) => ps.setDate(idx, v)
      case _       => ps.setNull(idx, dataType)
    }

  val query = java.time.temporal.TemporalQueries.localDate()
  /**
   * Parsing with the localDate query yields a LocalDate for Date.valueOf; any parse exception is
   * caught by Try and becomes None, and each attempt and its result are logged at info level.
   */
  def parseISOLocalDate(s: String): Option[Date] = {
     val ret = Try(Date.valueOf(DateTimeFormatter.ISO_LOCAL_DATE.parse(s, query))).toOption
     log.info(s"parse $s returns $ret")
     ret
  }
}

final case class TimeInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonString](name).map(_.getValue).flatMap(parseISOLocalTime) match {
      case Some(v) => ps.setTime(idx, v)
      case _       => ps.setNull(idx, dataType)
    }

  val query = java.time.temporal.TemporalQueries.localTime()
  /**
   * Same pattern as dates with ISO_LOCAL_TIME; Time.valueOf keeps no sub-second part, so
   * 10:15:30.5 binds as 10:15:30.
   */
  def parseISOLocalTime(s: String): Option[Time] =
    Try(Time.valueOf(DateTimeFormatter.ISO_LOCAL_TIME.parse(s, query))).toOption
}

object TimestampInserter {
  /**
   * Shared formatter; the JVM default zone fills in for any text that carries no offset or zone of
   * its own.
   */
  val Parser = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.systemDefault)
}

final case class TimestampInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter with LoggingHelper2 {

  override def apply(record: ETLRecord): Unit =
    record.get(name) match {
      // BsonDateTime and BsonInt64 are both read as milliseconds since the epoch.
      case Some(value: BsonDateTime) => ps.setTimestamp(idx, new Timestamp(value.getValue))
      case Some(value: BsonInt64)    => ps.setTimestamp(idx, new Timestamp(value.getValue))
      // Strings are parsed as ISO date-times; one that fails to parse binds NULL.
      case Some(value: BsonString)   => parseISOLocalDateTime(value.getValue) match {
        case Some(ts) => ps.setTimestamp(idx, ts)
        case _        => ps.setNull(idx, dataType)
      }
      case _                         => ps.setNull(idx, dataType)
    }

  def parseISOLocalDateTime(iso: String): Option[Timestamp] = {
    // times without an offset are taken as local
    val ts = if (iso.length == 10) {
      iso + "T00:00:00"
    } else {
      iso.replace(" ", "T")
    }
    // Instant.from needs a zone or offset, which the shared Parser supplies; any failure in
    // parsing or conversion ends as None.
    Try {
      new Timestamp(Instant.from(TimestampInserter.Parser.parse(ts)).toEpochMilli)
    }.toOption
  }
}

final case class BlobInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    record.get[BsonBinary](name).map(_.getData) match {
      // The bytes are handed to the driver as a stream over an in-memory array.
      case Some(v) => ps.setBlob(idx, new ByteArrayInputStream(v))
      case _       => ps.setNull(idx, dataType)
    }
}

final case class UnknownInserter(ps: PreparedStatement, dataType: Int, idx: Int, name: String) extends ColumnInserter {

  override def apply(record: ETLRecord): Unit =
    // Binds NULL for every record, whatever the field holds.
    ps.setNull(idx, dataType)
}
