/*
 * Turns a reply document into a Result from its optional "error" field. A missing field gives
 * Success, text containing TIMEOUT gives JobTimeout, and any other text gives Failed with a
 * "Replied " prefix.
 */
package ambience.queue

import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import com.alvator.mongodb.BsonUtils._
import org.mongodb.scala.bson.collection.immutable.Document

object RepliedResultHelper extends LoggingHelper2 {

  sealed trait Result
  case object JobTimeout            extends Result

  final case class Failed(msg: String) extends Result
  case object Success extends Result

  def getError(req: Document): Result = {
    val doc = req.toBsonDocument
    BsonUtils.get(doc, "error").map(asString) match {
      case Some(msg) =>
        // The match ignores case, so "io timeout" also gives JobTimeout.
        if (msg.toUpperCase().contains("TIMEOUT")) JobTimeout
        else Failed("Replied " + msg)
      case None      => Success

    }
  }

}
