/*
 * save turns each entry into a document and gathers them in an "entries" array. load reads that
 * array back, skipping items that are not documents. Each item's "entry" string picks the case
 * class to rebuild, and its stored timestamp then replaces the one stamped at construction. Field
 * names must match between toBson and fromBson: a field renamed on one side only comes back as ""
 * or 0, not as an error.
 */
package com.alvator.arch.job

import scala.jdk.CollectionConverters.*

import com.alvator.arch.MimeType
import com.alvator.arch.util.ThrowableInfo
import org.mongodb.scala.Document
import org.bson.BsonNumber
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonInt64, BsonString, BsonValue}

/**
 * A job log as a document: {entries: [{entry: "JobInfo", timestamp: ms, ...fields}, ...]}. JobInfo and JobError keep
 * their source in "extra" and their text in "message"; JobException keeps "name", "message" and "exception".
 */
object JobLogStorage {

  def save(log: IJobLog): Document =
    Document("entries" -> BsonArray.fromIterable(log.entries.map(toBson)))

  /** Entries of a kind it does not know are left out. */
  def load(doc: Document): JobLog = {
    // A missing or non-array "entries" field gives an empty log instead of failing.
    val entries = doc.get[BsonArray]("entries").map(_.getValues.asScala.toList).getOrElse(Nil).flatMap {
      case d: BsonDocument => fromBson(d)
      case _               => None
    }
    new JobLog(entries)
  }

  private def toBson(e: JobEntry): BsonDocument = {
    val fields: List[(String, BsonValue)] = e match {
      case JobMimeType(v)          => List("value" -> BsonString(v.value))
      case JobPageCount(v)         => List("value" -> BsonInt64(v))
      case JobRecordCount(v)       => List("value" -> BsonInt64(v))
      case JobByteCount(v)         => List("value" -> BsonInt64(v))
      case JobResult(v)            => List("value" -> BsonString(v))
      case JobResultUnzipped(v)    => List("value" -> BsonString(v))
      case JobException(t)         =>
        // "exception" repeats the two parts in the "name: message" form that fromBson falls back
        // to splitting.
        List("name" -> BsonString(t.name), "message" -> BsonString(t.message), "exception" -> BsonString(s"${t.name}: ${t.message}"))
      case JobError(source, msg)   => List("extra" -> BsonString(source), "message" -> BsonString(msg))
      case JobAuthentication(t, n) => List("token" -> BsonString(t), "name" -> BsonString(n))
      case JobDescription(text)    => List("text" -> BsonString(text))
      case JobReference(name)      => List("jobName" -> BsonString(name))
      case JobInfo(source, msg)    => List("extra" -> BsonString(source), "message" -> BsonString(msg))
      case JobUnableToComplete(m)  => List("message" -> BsonString(m))
      // These carry no fields of their own; only "entry" and "timestamp" are written.
      case _: JobTimeout | _: JobStarted | _: JobEnded => Nil
    }
    // productPrefix is the case class's simple name (for example "JobPageCount"), the exact string
    // fromBson matches on.
    val d = new BsonDocument("entry", BsonString(e.productPrefix))
    d.put("timestamp", BsonInt64(e.timestamp))
    fields.foreach((k, v) => d.put(k, v))
    d
  }

  private def fromBson(d: BsonDocument): Option[JobEntry] = {
    // A missing field or one of the wrong BSON type reads as "" or 0 rather than throwing; num
    // takes any BsonNumber, so a count stored as Int32 still loads.
    def str(k: String): String = Option(d.get(k)).collect { case s: BsonString => s.getValue }.getOrElse("")
    def num(k: String): Long = Option(d.get(k)).collect { case n: BsonNumber => n.longValue }.getOrElse(0L)
    val entry: Option[JobEntry] = str("entry") match {
      case "JobMimeType"         => Some(JobMimeType(MimeType(str("value"))))
      case "JobPageCount"        => Some(JobPageCount(num("value")))
      case "JobRecordCount"      => Some(JobRecordCount(num("value")))
      case "JobByteCount"        => Some(JobByteCount(num("value")))
      case "JobResult"           => Some(JobResult(str("value")))
      case "JobResultUnzipped"   => Some(JobResultUnzipped(str("value")))
      case "JobException"        =>
        // Documents written elsewhere may hold only "exception" (Throwable.toString: "name: message").
        val info =
          if (d.containsKey("name")) ThrowableInfo(str("name"), str("message"))
          else str("exception").split(": ", 2) match {
            case Array(name, message) => ThrowableInfo(name, message)
            case other                => ThrowableInfo(other.head, "")
          }
        Some(JobException(info))
      case "JobError"            => Some(JobError(str("extra"), str("message")))
      case "JobAuthentication"   => Some(JobAuthentication(str("token"), str("name")))
      case "JobDescription"      => Some(JobDescription(str("text")))
      case "JobReference"        => Some(JobReference(str("jobName")))
      case "JobInfo"             => Some(JobInfo(str("extra"), str("message")))
      case "JobUnableToComplete" => Some(JobUnableToComplete(str("message")))
      case "JobTimeout"          => Some(JobTimeout())
      case "JobStarted"          => Some(JobStarted())
      case "JobEnded"            => Some(JobEnded())
      case _                     => None
    }
    // Without a stored "timestamp" the entry keeps the time it was loaded.
    entry.foreach(e => if (d.containsKey("timestamp")) e.stamp = num("timestamp"))
    entry
  }
}
