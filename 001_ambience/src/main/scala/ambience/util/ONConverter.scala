package ambience.util

import com.alvator.bson.BsonToJson
import io.circe.Json
import org.mongodb.scala.bson.collection.immutable.Document

/** Documents as circe JSON in MongoDB's extended JSON: relaxed (plain numbers, ISO dates) or canonical. */
object ONConverter {
  def bsonToRelaxedJson(doc: Document): Json = BsonToJson.toJsonWith(doc.toBsonDocument, BsonToJson.Relaxed)

  def bsonToRelaxedJson(docs: Seq[Document]): Json = Json.fromValues(docs.map(bsonToRelaxedJson))

  def bsonToExtendedJson(doc: Document): Json = BsonToJson.toJsonWith(doc.toBsonDocument, BsonToJson.Extended)
}
