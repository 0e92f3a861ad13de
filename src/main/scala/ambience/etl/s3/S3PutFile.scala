/*
 * For each record, param resolves the step's settings against it, the named path is checked to be
 * a regular file in a readable folder, and the file is uploaded to the bucket under the key path
 * with a client opened for that record. A successful upload adds region, bucket, path and length
 * to the record. A refused or failed upload leaves the record unchanged. Either way exactly one
 * log message is written before the record goes on.
 */
package ambience.etl.s3

import ambience.etl.{Builder, ETLRecord, ETLStepType}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt64, BsonString}
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.model.PutObjectRequest

import java.io.File

/** Uploads the local file the record names (under the readable folders of elixir.data.file) to S3. */
object S3PutFile extends S3Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("s3.PutFile")
  override val hasFile = true

  override def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      val infoParams = param(doc, info)
      val file = new File(infoParams.file)
      val msg =
        // The check runs before any client is built, so a missing or disallowed file costs no S3
        // call and is only logged as an error.
        if (!file.isFile || !S3Category.canRead(file))
          S3Category.DocMsg(doc, LogMessage.Error(s"Can't read file ${infoParams.file}"))
        else
          try {
            S3Builder.client(infoParams) { s3Client =>
              val request = PutObjectRequest.builder().bucket(infoParams.bucket).key(infoParams.path).build()
              s3Client.putObject(request, RequestBody.fromFile(file))
              S3Category.DocMsg(
                doc.updated("region" -> BsonString(infoParams.region), "bucket" -> BsonString(infoParams.bucket),
                  "path" -> BsonString(infoParams.path), "length" -> BsonInt64(file.length)),
                LogMessage.Info(s"Put file ${file.getPath} to ${infoParams.location}, byte size is ${file.length}."))
            }
          } catch {
            // Any exception from building the client or from the upload is turned into a logged
            // error, so one bad file never fails the stream.
            case ex: Exception =>
              S3Category.DocMsg(doc, LogMessage.ErrorEx(s"Can't upload ${file.getPath} to ${infoParams.location}: ${ex.getMessage}", ex))
          }
      // The message is logged first and the record is emitted only after that Task completes.
      cxt.logT(msg.msg).as(msg.doc)
    }
}
