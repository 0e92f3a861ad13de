/*
 * Adds display fields to job documents, derived from fields already present: duration, affinity,
 * retry progress and a status tip from the last history entry. The history array is then dropped.
 * Each step returns the document unchanged when a field it needs is missing or has a different
 * BSON type.
 */
package ambience.etl.daemon

import ambience.etl.daemon.DaemonSharedManager.Running
import com.alvator.mongodb.BsonUtils
import org.bson.{BsonArray, BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.{BsonBoolean, BsonInt64}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.ListHasAsScala

object AugmentHelper:
  // Applies every augmentation in turn to each document
  def augment(docs: List[Document]): List[Document] =
    // Order matters: augmentStatusTip reads "history", so removeHistory must run after it.
    val fnList = List(
      augmentDuration,
      augmentAffinity,
      augmentRetry,
      augmentStatusTip,
      removeHistory)
    docs.map(d => fnList.foldLeft(d)((doc, fn) => fn(doc)))

  def augmentDuration(doc: Document): Document =
    doc.get[BsonDateTime]("started")
      .map(_.getValue)
      .flatMap(augmentDurationFrom(doc, _))
      .getOrElse(doc)

  def augmentStatusTip(doc: Document): Document =
    // An empty or missing history, or a last entry that is not a sub-document, leaves the document
    // as it is. A last entry without a "msg" string gives an empty tip.
    doc.get[BsonArray]("history").map(_.stream.toList.asScala) match
      case Some(list) =>
        list.lastOption match
          case Some(bv: BsonValue) if bv.isDocument =>
            val msg = Document(bv.asDocument).get[BsonString]("msg").map(_.getValue).getOrElse("")
            doc.updated("statusTip" -> org.mongodb.scala.bson.BsonString(msg))
          case _ => doc
      case None => doc

  def augmentAffinity(doc: Document): Document =
    doc.get[BsonString]("actual")
      .map(_.getValue)
      .flatMap(augmentAffinityFrom(doc, _))
      .getOrElse(doc)

  def augmentRetry(doc: Document): Document =
    BsonUtils
      .get(doc, "retryStrategy.count")
      .map(BsonUtils.asString)
      .flatMap(augmentRetryFrom(doc, _))
      .getOrElse(doc)

  def removeHistory(doc: Document): Document =
    doc.filterNot(_._1 == "history")

  private def augmentDurationFrom(doc: Document, started: Long): Option[Document] =
    // If the status matches Running, duration is the milliseconds since started. Any other status
    // gives 0, and a missing status leaves the document untouched.
    doc.get[BsonString]("status").map { status =>
      if status == Running then
        val duration = System.currentTimeMillis - started
        doc.updated("duration" -> BsonInt64(duration))
      else
        doc.updated("duration" -> BsonInt64(0L))
    }

  private def augmentAffinityFrom(doc: Document, actual: String): Option[Document] =
    doc.get[BsonString]("preferred")
      .map(_.getValue)
      .map(preferred => doc.updated("affinity" -> BsonBoolean(actual == preferred)))

  private def augmentRetryFrom(doc: Document, count: String): Option[Document] =
    BsonUtils
      .get(doc, "retryStrategy.retriesRemaining")
      .map(BsonUtils.asString)
      .map { remain =>
        // For example, retriesRemaining 2 and count 5 give "2/5".
        doc.updated("retry" -> org.mongodb.scala.bson.BsonString(remain + "/" + count))
      }
