/*
 * For each record, downloads the S3 object named by that record's parameters and stores its full
 * content under "bytes" and its size under "length". A failed download logs an error and passes
 * the record through unchanged, so the stream keeps going.
 */
package ambience.etl.s3

import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBinary
import software.amazon.awssdk.services.s3.model.GetObjectRequest

object S3GetField extends S3Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("s3.GetField")

  override def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      // Resolved outside the try, so failures here are not turned into a logged error.
      val infoParams = param(doc, info)
      val msg: S3Category.DocMsg = try {
        S3Builder.client(infoParams) { s3Client =>
          val req = GetObjectRequest.builder // build request
            .bucket(infoParams.bucket)
            .key(infoParams.path)
            .build

          val s3Obj = s3Client.getObjectAsBytes(req)
          val bytes = s3Obj.asByteArray()
          // Integer division: 1500 bytes logs as 1 kb, and anything under 1000 bytes logs as 0.
          val msg   = LogMessage.Info(s"Download object ${infoParams.location} - bytes size :${bytes.length / 1000} kb ")
          S3Category.DocMsg(
            doc.updated("bytes" -> BsonBinary(bytes), "length" -> bytes.length),
            msg
          )
        }
      } catch {
        case ex: Exception =>
          S3Category.DocMsg(
            doc,
            LogMessage.ErrorEx(
              s"Can't access s3 object ${infoParams.location} - check s3 object restrictions, ${ex.getMessage}",
              ex
            )
          )
      }

      msg match {
        // The record is emitted only after its log task runs.
        case S3Category.DocMsg(doc, msg) => cxt.logT(msg).as(doc)
      }
    }
}
