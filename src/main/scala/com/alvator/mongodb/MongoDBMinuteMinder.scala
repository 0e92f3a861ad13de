/*
 * Stores each document that the inherited minute minder hands to outputDoc in logs.MinuteMinder,
 * adding a `when` timestamp without blocking the caller.
 */
package com.alvator.mongodb

import com.alvator.arch.info.RunInfo
import com.alvator.arch.{AbstractMinuteMinder, LoggingHelper2}
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document

/** The minute counts, each minute one document in logs.MinuteMinder, stamped `when` with its minute. */
class MongoDBMinuteMinder(mongoDB: MongoDB, runInfo: RunInfo) extends AbstractMinuteMinder(runInfo) with LoggingHelper2 {
  private lazy val cltn = RichMongoCollection(mongoDB.logs.getCollection("MinuteMinder"))

  override def outputDoc(doc: Document): Unit = {
    // The timestamp is appended to this clone, so the document passed in is left as it was.
    val out = doc.toBsonDocument.clone()
    // Falls back to the current time when the document has no BsonDateTime field `minute`.
    DBUtils.appendTimestamp(out, doc.get[BsonDateTime]("minute").map(_.getValue).getOrElse(System.currentTimeMillis))
    // Runs without waiting, so outputDoc returns before the write ends, and a failed write is only
    // logged.
    cltn.insertOneT(Document(out)).void
      .onErrorHandle(ex => log.error(s"MinuteMinder write failed: $ex"))
      .runAsyncAndForget(using Scheduler.global)
  }
}
