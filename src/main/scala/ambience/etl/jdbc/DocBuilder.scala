/*
 * Converts rows of a JDBC result set into BSON documents, one typed builder per column.
 * constructBuilders reads the result-set metadata once and returns builders in column order. For
 * each row, a caller passes the same BsonDocument and the ResultSet, positioned on that row, to
 * every builder's build; each builder reads one column and appends one field. SQL NULL becomes a
 * BSON null field when preserveNulls is set; otherwise the field is left out.
 */
package ambience.etl.jdbc

import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.Types
import java.time.format.DateTimeFormatter

import scala.collection.mutable.ArrayBuffer

import org.bson.BsonBinary
import org.bson.BsonBoolean
import org.bson.BsonDateTime
import org.bson.BsonDocument
import org.bson.BsonDouble
import org.bson.BsonInt32
import org.bson.BsonInt64
import org.bson.BsonString
import org.mongodb.scala.bson.BsonNull

object DocBuilder {

  /**
   * A single null value shared by every builder, rather than a new one for each null cell.
   */
  val BNull = BsonNull()

  /**
   * Dates and times are written as ISO strings with no zone or offset; timestamps are written as
   * BSON datetimes instead.
   */
  val DateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

  val TimeFormatter = DateTimeFormatter.ISO_LOCAL_TIME

  val TimestampFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

  /**
   * JDBC columns are 1-based, so idx runs from 1 to the column count. Column types with no case
   * below get no builder, so the returned array can be shorter than the column count. The label is
   * used so that a SQL alias becomes the field name.
   */
  def constructBuilders(md: ResultSetMetaData, preserveNulls: Boolean): Array[DocBuilder] = {
    val ret = ArrayBuffer[DocBuilder]()

    val count = md.getColumnCount
    var idx = 1
    while (idx <= count) {
      val colName = md.getColumnLabel(idx)
      val colType = md.getColumnType(idx)
      colType match {
        case Types.BIGINT => ret += new LongDocBuilder(idx, colName, preserveNulls)
        case Types.BINARY => ret += new BinaryDocBuilder(idx, colName, preserveNulls)
        case Types.BIT => ret += new BooleanDocBuilder(idx, colName, preserveNulls)
        case Types.BLOB => ret += new BinaryDocBuilder(idx, colName, preserveNulls)
        case Types.BOOLEAN => ret += new BooleanDocBuilder(idx, colName, preserveNulls)
        case Types.CHAR => ret += new StringDocBuilder(idx, colName, preserveNulls)
        case Types.CLOB => ret += new StringDocBuilder(idx, colName, preserveNulls)
        case Types.DATE => ret += new DateDocBuilder(idx, colName, preserveNulls)
        case Types.DECIMAL => ret += new DecimalDocBuilder(idx, colName, preserveNulls)
        case Types.DOUBLE => ret += new DoubleDocBuilder(idx, colName, preserveNulls)
        case Types.FLOAT => ret += new DoubleDocBuilder(idx, colName, preserveNulls)
        case Types.INTEGER => ret += new IntDocBuilder(idx, colName, preserveNulls)
        case Types.LONGVARBINARY => ret += new BinaryDocBuilder(idx, colName, preserveNulls)
        case Types.LONGVARCHAR => ret += new StringDocBuilder(idx, colName, preserveNulls)
        case Types.NCHAR => ret += new StringDocBuilder(idx, colName, preserveNulls)
        case Types.NUMERIC => ret += new DecimalDocBuilder(idx, colName, preserveNulls)
        case Types.NVARCHAR => ret += new StringDocBuilder(idx, colName, preserveNulls)
        case Types.REAL => ret += new DoubleDocBuilder(idx, colName, preserveNulls)
        case Types.SMALLINT => ret += new IntDocBuilder(idx, colName, preserveNulls)
        case Types.TIME => ret += new TimeDocBuilder(idx, colName, preserveNulls)
        // ISO_LOCAL_TIME formatting keeps no offset, so a zoned time is written like a local one.
        case Types.TIME_WITH_TIMEZONE => ret += new TimeDocBuilder(idx, colName, preserveNulls)
        case Types.TIMESTAMP => ret += new TimestampDocBuilder(idx, colName, preserveNulls)
        case Types.TIMESTAMP_WITH_TIMEZONE => ret += new TimestampDocBuilder(idx, colName, preserveNulls)
        case Types.TINYINT => ret += new IntDocBuilder(idx, colName, preserveNulls)
        case Types.VARBINARY => ret += new BinaryDocBuilder(idx, colName, preserveNulls)
        case Types.VARCHAR => ret += new StringDocBuilder(idx, colName, preserveNulls)
        case _ => // drop
      }
      idx += 1
    }

    ret.toArray
  }

  class StringDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit =
      // getString returns null for SQL NULL, so null is tested directly here and wasNull is not
      // needed.
      Option(rs.getString(idx)) match {
        case Some(s) => append(doc, name, new BsonString(s))
        case None =>
          if (preserveNulls)
            append(doc, name, BNull)
      }
  }

  class IntDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      // getInt returns 0 for SQL NULL, so only wasNull, called after the get, tells a real 0 from
      // a null. The same order of calls is needed in each primitive builder below.
      val value = rs.getInt(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonInt32(value))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  class LongDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      val value = rs.getLong(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonInt64(value))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  class BooleanDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      // getBoolean returns false for SQL NULL; wasNull separates that case from a stored false.
      val value = rs.getBoolean(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonBoolean(value))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  class DoubleDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      val value = rs.getDouble(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonDouble(value))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  // decimal columns are stored as doubles
  class DecimalDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      val value = rs.getDouble(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonDouble(value))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  class DateDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      val value = rs.getDate(idx)
      if (!rs.wasNull)
        // A null Date is never dereferenced, because wasNull guards toLocalDate.
        append(doc, name, new BsonString(DateFormatter.format(value.toLocalDate)))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  class TimeDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      val value = rs.getTime(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonString(TimeFormatter.format(value.toLocalTime)))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  class TimestampDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      // toEpochMilli drops any precision finer than a millisecond from the timestamp.
      val value = rs.getTimestamp(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonDateTime(value.toInstant.toEpochMilli))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  class BinaryDocBuilder(idx: Int, name: String, preserveNulls: Boolean) extends DocBuilder {
    def build(doc: BsonDocument, rs: ResultSet): Unit = {
      // The returned byte array is wrapped as generic BSON binary data.
      val value = rs.getBytes(idx)
      if (!rs.wasNull)
        append(doc, name, new BsonBinary(value))
      else if (preserveNulls)
        append(doc, name, BNull)
    }
  }

  /**
   * BsonDocument keys are unique, so a second column with the same label replaces the value
   * written by the first.
   */
  def append(doc: BsonDocument, name: String, value: org.bson.BsonValue): Unit =
    doc.append(name, value)
}

/**
 * Each implementation reads one fixed column from the ResultSet's current row and appends at most
 * one field to doc.
 */
trait DocBuilder {
  def build(doc: BsonDocument, rs: ResultSet): Unit
}
