/*
 * Splits a BSON timestamp into eight local calendar components in a zone. It appends them as Int32
 * fields to the record's BSON form, naming the fields from a caller-supplied key list.
 */
package ambience.etl.timestamp

import ambience.etl.ETLRecord
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32}

import java.time.{Instant, ZoneId, ZonedDateTime}

object ExtractLogic {
  val Keys = List("Year", "Quarter", "Month", "Day", "Weekday", "Hour", "Minute", "Second")
  def keys(prefix: String) = Keys.map(prefix + _)

  def apply(doc: Document, keys: List[String], ts: BsonDateTime, zoneId: ZoneId): Document = {
    val dateTime: ZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts.getValue), zoneId)
    val year = dateTime.getYear
    val mon = dateTime.getMonthValue
    // Quarter from month: for example, month 11 gives 1 + 10/3 = 4.
    val q = 1 + (mon - 1) / 3
    val dom = dateTime.getDayOfMonth
    // ISO numbering: Monday is 1 and Sunday is 7.
    val dow = dateTime.getDayOfWeek.getValue
    val hour = dateTime.getHour
    val min = dateTime.getMinute
    val sec = dateTime.getSecond
    val b = doc.toBsonDocument
    val values: List[BsonValue] = List(
      BsonInt32(year),
      BsonInt32(q),
      BsonInt32(mon),
      BsonInt32(dom),
      BsonInt32(dow),
      BsonInt32(hour),
      BsonInt32(min),
      BsonInt32(sec)
    )
    // Keys pair with values by position, and zip stops at the shorter list, so a list of fewer
    // than eight keys drops the trailing components.
    keys.zip(values).foreach(kv => {
      b.append(kv._1, kv._2)
    })

    ETLRecord(b)
  }
}
