/*
 * Turns stored BSON trigger documents into Trigger values: each becomes JSON, is deep-merged over
 * a default skeleton so fields missing from older documents still decode, and is rejected if its
 * owner is empty.
 */
package ambience.scheduler.trigger

import ambience.scheduler.Model.Trigger
import ambience.scheduler.SchedulerModule.bsonToJson
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Code to handle trigger versioning
 */

object TriggerIO extends LoggingHelper2 {

  def decodeTrigger(doc: Document): Either[Exception, Trigger] = io.circe.parser.parse(bsonToJson(doc)) match {
    case Right(json) => migrate(json).as[Trigger] match {
      case Right(trigger) =>
        // An empty owner is logged and returned as a Left, like parse and decode failures.
        if (trigger.owner.nonEmpty) Right(trigger)
        else {
          log.error("decodeTrigger has blank owner: " + json)
          Left(new RuntimeException("Trigger has blank owner"))
        }
      case Left(err)      => Left (err)
    }
    case Left(err)      => Left (err)
  }

  lazy val TriggerInitJson: Json = {
    val EmptyArray = Json.fromValues(Nil)
    Json.obj("constraints" ->
      Json.obj("calendarsInclusive" -> EmptyArray, "calendarsExclusive" -> EmptyArray),
      "job" -> Json.obj("report" -> Json.fromString(""), "mimeType" -> Json.fromString(""))
    )
  }

  /**
   * Stored values win over defaults, and nested objects merge key by key, so constraints holding
   * only calendarsInclusive still gains an empty calendarsExclusive.
   */
  def migrate(json: Json): Json = TriggerInitJson.deepMerge(json)
}
