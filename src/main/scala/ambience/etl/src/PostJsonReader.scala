package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.rest.RESTCategory
import org.apache.http.HttpEntity
import org.apache.http.entity.{ContentType, StringEntity}
import org.bson.BsonDocument

/** Posts the record's document (the whole record when the field is empty) as JSON; the reply's JSON comes back in "body". */
object PostJsonReader extends AbstractPostReader(""):
  val stepType: ETLStepType = ETLStepType("src.PostJsonReader")

  def entity(doc: ETLRecord, field: String): HttpEntity =
    val body: org.bson.BsonDocument = if field.isEmpty then doc.toBsonDocument else BsonETL.getDocument(doc, field)
      .getOrElse(throw new ETLException(s"No document in $field"))
    new StringEntity(BsonExtractJson.toJson(body).noSpaces, ContentType.APPLICATION_JSON)

  def replyFields(reply: RESTCategory.Reply): ETLRecord = ETLRecord("body" -> reply.body)
