package com.alvator.arch

import com.alvator.arch.info.RunInfo
import org.mongodb.scala.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonInt64}

import scala.collection.mutable

/** Counts named events per minute. */
trait MinuteMinder {
  def bump(name: String): Unit
}

object NullMinuteMinder extends MinuteMinder {
  def bump(name: String): Unit = ()
}

/**
 * Counts bumps in the current minute; when a bump falls in a later minute, the finished minute's counts go out as one
 * document through outputDoc.
 */
abstract class AbstractMinuteMinder(runInfo: RunInfo) extends MinuteMinder {
  private val counts = mutable.Map.empty[String, Long]
  private var minute = SystemClock.now / 60000

  def outputDoc(doc: Document): Unit

  def bump(name: String): Unit = {
    val done = synchronized {
      val now = SystemClock.now / 60000
      val finished = if (now != minute && counts.nonEmpty) Some(toDoc) else None
      if (now != minute) { counts.clear(); minute = now }
      counts.update(name, counts.getOrElse(name, 0L) + 1)
      finished
    }
    done.foreach(outputDoc)
  }

  private def toDoc: Document =
    Document("runId" -> BsonInt32(runInfo.runId), "minute" -> BsonDateTime(minute * 60000),
      "counts" -> Document(counts.toList.map((k, v) => k -> BsonInt64(v))))
}
