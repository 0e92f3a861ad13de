/*
 * Supplies the AbstractPostReader hooks. The request body is a binary field, "bytes" by default,
 * and the reply's raw bytes are written back under "bytes".
 */
package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.rest.RESTCategory
import org.apache.http.HttpEntity
import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.bson.{BsonBinary, BsonString}

/** Posts the record's bytes (as its mimeType, else octet-stream); the reply's bytes come back in "bytes". */
object PostBytesReader extends AbstractPostReader("bytes"):
  val stepType: ETLStepType = ETLStepType("src.PostBytesReader")

  def entity(doc: ETLRecord, field: String): HttpEntity =
    // A field that is missing or not binary throws, so the record is logged with its error and
    // passes without any request.
    val bytes = BsonETL.get(doc, field).collect { case b: BsonBinary => b.getData }
      .getOrElse(throw new ETLException(s"No bytes in $field"))
    // Only the top-level "mimeType" field is read.
    val mime = doc.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/octet-stream")
    new ByteArrayEntity(bytes, ContentType.create(mime))

  def replyFields(reply: RESTCategory.Reply): ETLRecord = ETLRecord("bytes" -> BsonBinary(reply.bytes))
