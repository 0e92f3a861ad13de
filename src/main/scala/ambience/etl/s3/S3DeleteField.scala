/*
 * For each incoming record, deletes the S3 object whose bucket and key come from the step
 * parameters resolved against that record, logs the outcome through the context and emits the
 * record unchanged.
 */
package ambience.etl.s3

import ambience.etl.{Builder, ETLRecord, ETLStepType}
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import monix.reactive.Observable
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest

object S3DeleteField extends S3Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("s3.DeleteField")

  override val hasExpiry = false

  override def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval { doc =>
      // Parameters are resolved per record, so each record can name a different object.
      val infoParams = param(doc)(info)

      // A failed delete is logged and the record still passes through
      val message =
        try {
          S3Builder.client(infoParams) { s3 =>
            val req = DeleteObjectRequest.builder().bucket(infoParams.bucket).key(infoParams.path).build()

            s3.deleteObject(req)

            LogMessage.Info("S3 object deleted " + infoParams.location)
          }
        } catch {
          // Only Exception subclasses are caught, so a fatal Error still fails the stream.
          case ex: Exception =>
            LogMessage.ErrorEx("Can't access s3 object " + infoParams.location + " - check s3 object restrictions, "
              + ex.getMessage, ex)
        }

      // The record is emitted only after the log effect completes.
      cxt.logT(message).as(doc)
    }
  }
}
