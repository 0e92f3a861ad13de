/*
 * An ETL step that uploads chainsets from raw record bytes and flags each record with an
 * "uploaded" result. build returns the flow only when the user holds the "mod-etl" privilege. run
 * handles records one at a time with mapEval, passing each record's "bytes" field to
 * UploadHandler.handleUpload with overwrite enabled. It logs the outcome through the context and
 * returns the record with the flag set.
 */
package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.amb.UploadHandler.Result
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{None => _, _}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary

object UploadChainSet extends Builder with LoggingHelper2 {

  val stepType = ETLStepType("amb.UploadChainSet")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    if (cxt.user.privileges.contains("mod-etl"))
      Right(from => run(cxt)(from))
    else
      Left(BuildError("User does not have mod-etl privileges"))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      doc.get[BsonBinary]("bytes") match {
        case Some(bytes) =>
          UploadHandler
            .handleUpload(cxt.user, bytes.getData, None, overwrite = true)
            .flatMap {
              // A LogMessage.None message from the handler means success; any other message is
              // logged as an error.
              case Result(name, LogMessage.None) =>
                cxt.logT(Info(s"Chainset $name uploaded")).as {
                  doc.updated("uploaded" -> true)
                }
              case Result(_, msg) =>
                cxt.logT(Error(msg.msg)).as {
                  doc.updated("uploaded" -> false)
                }
            }
        case None =>
          cxt.logT(Error("No bytes found")).as {
            doc.updated("uploaded" -> false)
          }
      }
    }

}
