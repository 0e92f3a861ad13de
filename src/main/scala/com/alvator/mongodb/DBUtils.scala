package com.alvator.mongodb

import org.bson.{BsonDateTime, BsonDocument, BsonString}

import java.time.{Instant, ZoneId}

object DBUtils {

  /**
   * Adds `when: {timestamp, date}` to the document: the time as a BSON date, and its day (server's zone) as
   * "yyyy-MM-dd", which log readers compare as text.
   */
  def appendTimestamp(doc: BsonDocument, millis: Long): Unit = {
    val when = new BsonDocument()
    when.put("timestamp", new BsonDateTime(millis))
    when.put("date", new BsonString(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault).toLocalDate.toString))
    doc.put("when", when)
  }
}
