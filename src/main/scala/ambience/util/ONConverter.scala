package ambience.util

import com.alvator.bson.BsonToJson
import io.circe.Json
import org.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

/** Documents as circe JSON in MongoDB's extended JSON: relaxed (plain numbers, ISO dates) or canonical. */
object ONConverter {
  def bsonToRelaxedJson(doc: Document): Json = BsonToJson.toJsonWith(doc.toBsonDocument, BsonToJson.Relaxed)

  def bsonToRelaxedJson(docs: Seq[Document]): Json = Json.fromValues(docs.map(bsonToRelaxedJson))

  def bsonToExtendedJson(doc: Document): Json = BsonToJson.toJsonWith(doc.toBsonDocument, BsonToJson.Extended)

  /** A JSON object (extended JSON allowed) as a document; None for anything else. */
  def jsonToBsonDocument(json: Json): Option[BsonDocument] =
    if (json.isObject) Try(BsonDocument.parse(json.noSpaces)).toOption else None
}
