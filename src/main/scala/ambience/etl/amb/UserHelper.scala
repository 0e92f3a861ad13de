/*
 * Reads a record's "userId" as a BsonObjectId, accepting an ObjectId or its hex string, and
 * returns a Left message when it is missing or unparsable.
 */
package ambience.etl.amb

import ambience.etl._
import org.mongodb.scala.bson.{BsonObjectId, BsonString, BsonValue}
import scala.util.Try

object UserHelper {

  def getUserId(doc: ETLRecord): Either[String, BsonObjectId] =
    doc.get[BsonValue]("userId") match {
      case Some(objId: BsonObjectId) =>
        Right(objId)
      case Some(str: BsonString) =>
        Try(BsonObjectId(str.getValue)).toEither.left.map(_ => "Invalid hexId")
      case _ =>
        Left("Missing userId")
    }
}
