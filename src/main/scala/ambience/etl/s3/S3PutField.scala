/*
 * Uploads a binary field of each incoming record to S3 and replaces the record with one describing
 * the stored object. Bucket, path and region come from the step's Info resolved against each
 * record, and the client is obtained per record through S3Builder.client. Missing bytes and upload
 * exceptions do not stop the stream: the input record passes on with an error message.
 */
package ambience.etl.s3

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.Builder
import com.alvator.arch.{LogMessage, LoggingHelper2}
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonInt64

import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.model.PutObjectRequest

object S3PutField extends S3Builder with LoggingHelper2:
  override val hasMime: Boolean = true

  // Uploads each record's "bytes" field to S3 and emits a record describing the stored object
  override def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    import S3Category.DocMsg

    log.debug(s"S3 upload run $info")

    from.mapEval: doc =>
      // Resolved per record, so bucket and path may differ between records; it is also used by the
      // catch branch's message.
      val infoParams = param(doc, info)
      val msg =
        try
          S3Builder.client(infoParams): s3Client =>

              // When get yields None, the None branch below keeps the record with an error instead
              // of failing.
              doc.get[org.mongodb.scala.bson.BsonBinary]("bytes")
                .map(_.getData)
              match
                case Some(bytes) =>
                  val contentLength = bytes.length.toLong
                  val metadata      = new java.util.HashMap[String, String]()
                  // The byte count also goes into user metadata; a 1024-byte payload stores "1024"
                  // here and emits length 1024.
                  metadata.put("Content-Length", contentLength.toString)

                  val msg = LogMessage.Info(s"Put object ${infoParams.location}, byte size is $contentLength.")

                  val request = PutObjectRequest
                    .builder()
                    .bucket(infoParams.bucket)
                    .key(infoParams.path)
                    .metadata(metadata)
                    .build()
                  s3Client.putObject(request, RequestBody.fromBytes(bytes))
                  // The emitted record has only location fields and the length, so the payload is
                  // not carried forward.
                  DocMsg(
                    ETLRecord(
                      "region" -> BsonString(infoParams.region),
                      "bucket" -> BsonString(infoParams.bucket),
                      "path"   -> BsonString(infoParams.path),
                      "length" -> BsonInt64(contentLength)
                    ),
                    msg
                  )
                case None => DocMsg(doc, LogMessage.Error("No bytes to put"))
        catch
          // Catches exceptions from the client or the upload so later records still run.
          case ex: Exception =>
            DocMsg(
              doc,
              LogMessage.ErrorEx(s"Can't upload bytes to ${infoParams.location} - check s3  restrictions. ${ex.getMessage}", ex)
            )
      // Logs the chosen message, then yields the chosen record.
      cxt.logT(msg.msg).as(msg.doc)

  val stepType = ETLStepType("s3.PutField")
