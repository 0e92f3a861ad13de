/*
 * Each AuditMessage is mapped to a flat BSON document and inserted into the LogAudit collection of
 * the logs database without waiting for the result. append builds the fields, stamps them through
 * DBUtils.appendTimestamp and then starts the insert on the global scheduler. A failed insert is
 * only logged and never reaches the caller.
 */
package com.alvator.mongodb

import com.alvator.api.AuditAPI.{AuditAppender, AuditId, AuditIds, AuditMessage}
import com.alvator.arch.LoggingHelper2
import monix.execution.Scheduler
import org.bson.{BsonArray, BsonBoolean, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.*

/** Writes each audit message to logs.LogAudit, stamped `when` with the time of the append. */
class MongoDBAuditAppender(mongoDB: MongoDB) extends AuditAppender with LoggingHelper2 {
  /**
   * Being lazy, the collection is looked up at the first append.
   */
  private lazy val cltn = RichMongoCollection(mongoDB.logs.getCollection("LogAudit"))

  override def append(access: AuditMessage): Unit = {
    val doc = new BsonDocument()
    doc.put("user", new BsonString(access.user))
    doc.put("module", new BsonString(access.component.module))
    doc.put("component", new BsonString(access.component.component))
    // A single id is stored as a string, several ids as an array.
    doc.put("object", access.action.obj match {
      case AuditId(id)   => new BsonString(id)
      case AuditIds(ids) => new BsonArray(ids.map(new BsonString(_)).asJava)
    })
    doc.put("verb", new BsonString(access.action.verb))
    doc.put("success", BsonBoolean.valueOf(access.action.success))
    // A missing info is stored as "".
    doc.put("info", new BsonString(access.action.info.getOrElse("")))
    doc.put("extras", new BsonDocument(access.action.extras.toList.map((k, v) => new org.bson.BsonElement(k, new BsonString(v))).asJava))
    DBUtils.appendTimestamp(doc, System.currentTimeMillis)
    // append returns before the write completes.
    cltn.insertOneT(Document(doc)).void
      .onErrorHandle(ex => log.error(s"Audit write failed: $ex"))
      .runAsyncAndForget(using Scheduler.global)
  }
}
