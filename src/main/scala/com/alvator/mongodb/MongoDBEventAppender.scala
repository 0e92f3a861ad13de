package com.alvator.mongodb

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Level, LoggerContext, Logger as LogbackLogger}
import ch.qos.logback.core.AppenderBase
import com.alvator.arch.Elixir
import monix.execution.Scheduler
import org.bson.BsonDocument
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.slf4j.LoggerFactory

/**
 * Writes the program's log events of level INFO and above to logs.LogEvents (levelId is logback's level number,
 * `when` the event's time), from the moment it is built until shutdown. Events of the database driver itself are
 * left out, since writing them would log again.
 */
class MongoDBEventAppender(mongoDB: MongoDB) extends AppenderBase[ILoggingEvent] with Elixir.OnShutdown {
  private lazy val cltn = RichMongoCollection(mongoDB.logs.getCollection("LogEvents"))
  private val Ignored = List("org.mongodb", "com.mongodb", "de.bwaldvogel", "io.netty")

  private val root: Option[LogbackLogger] = LoggerFactory.getILoggerFactory match {
    case ctx: LoggerContext =>
      setContext(ctx)
      setName("MongoDBEventAppender")
      start()
      val r = ctx.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)
      r.addAppender(this)
      Some(r)
    case _ => None
  }

  override def append(event: ILoggingEvent): Unit =
    if (event.getLevel.isGreaterOrEqual(Level.INFO) && !Ignored.exists(event.getLoggerName.startsWith)) {
      val doc = new BsonDocument()
      doc.put("levelId", BsonInt32(event.getLevel.toInt))
      doc.put("level", BsonString(event.getLevel.toString))
      doc.put("logger", BsonString(event.getLoggerName))
      doc.put("thread", BsonString(event.getThreadName))
      doc.put("message", BsonString(event.getFormattedMessage))
      Option(event.getThrowableProxy).foreach(t => doc.put("exception", BsonString(s"${t.getClassName}: ${t.getMessage}")))
      DBUtils.appendTimestamp(doc, event.getTimeStamp)
      cltn.insertOneT(Document(doc)).void.onErrorHandle(ex => addError("LogEvents write failed", ex))
        .runAsyncAndForget(using Scheduler.global)
    }

  override def onShutdown(): Unit = {
    root.foreach(_.detachAppender(this))
    stop()
  }
}
