package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.rest.RESTCategory
import org.apache.http.HttpEntity
import org.apache.http.entity.{ContentType, StringEntity}

/** Posts the record's text as it is (text/plain); the reply comes back as text in "text". */
object PostRawReader extends AbstractPostReader("text"):
  val stepType: ETLStepType = ETLStepType("src.PostRawReader")

  def entity(doc: ETLRecord, field: String): HttpEntity =
    new StringEntity(BsonETL.getString(doc, field).map(_.getValue).getOrElse(throw new ETLException(s"No text in $field")),
      ContentType.TEXT_PLAIN.withCharset("UTF-8"))

  def replyFields(reply: RESTCategory.Reply): ETLRecord = ETLRecord("text" -> reply.text)
