/*
 * For each incoming record, lists the S3 object keys under a bucket and prefix resolved from that
 * record and the step info, then stores them as a BSON string array under "keys". Both the success
 * and failure paths build a DocMsg that pairs a document with a log message. The context's logT
 * receives that message before the document is emitted.
 */
package ambience.etl.s3

import ambience.etl.Builder.Context
import ambience.etl.s3.S3Category.DocMsg
import ambience.etl.{ETLRecord, ETLStepType}
import com.alvator.arch.LogMessage.{ErrorEx, Info => InfoMsg}
import com.alvator.arch.LoggingHelper2
import monix.reactive.Observable
import org.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request

import scala.jdk.CollectionConverters._

object S3ListField extends S3Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("s3.ListField")
  override val hasExpiry = false

  override def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from mapEval { doc =>
    val infoParams = param(doc, info)
    val result = try {
      S3Builder.client(infoParams) { s3Client =>
        val req = ListObjectsV2Request.builder.bucket(infoParams.bucket).prefix(infoParams.path).build
        val listed = s3Client.listObjectsV2Paginator(req)

        // toList walks every page inside the client block, so the whole listing is fetched before
        // the block returns.
        val keys = listed.contents.asScala.map(_.key).map(new BsonString(_)).toList

        val bsonArray = new BsonArray()
        keys foreach { k => bsonArray.add(k) }

        val logMsg = InfoMsg("List S3 objects " + infoParams.location + ". keys: " + keys.mkString(","))
        DocMsg(doc.updated("keys" -> bsonArray), logMsg)
      }
    } catch {
      // The record passes on without "keys", and the error is logged instead.
      case ex: Exception => DocMsg(doc, ErrorEx("Can't access s3 object " + infoParams.location + " - check s3 object restrictions, " + ex.getMessage, ex))
    }

    cxt logT result.msg as result.doc
  }
}
