/*
 * An ETL step that reads one object from an S3 bucket for each record in a stream and stores its
 * bytes, length and content type in that record. Its settings are a bucket name and a record field
 * that supplies a key suffix. They are edited through a panel and merged over empty defaults. For
 * each record, build leads to run, then getFile, which loads the bucket and credentials and opens
 * a client before the read. A setup error or a caught read exception becomes an "error" field and
 * a log message.
 */
package ambience.etl.s3v2

import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.{Bucket => _, _}
import cats.data.EitherT
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonBinary
import com.alvator.arch.{LoggingHelper2 => LH, _}

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import ambience.etl.Builder
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => PBC}
import ambience.panel.Panel

object S3Get extends PanelBuilder with LH {
  val stepType = ETLStepType("s3v2.Get")

  final case class Info(
    bucket: String = "",
    path: String = "")

  val InfoJson = Info().asJson

  final case class Result(doc: ETLRecord, msg: LogMessage)

  def buildPanel(cxt: PBC, step: ETLStep): Task[Panel] = {
    import S3Category.bucketChoicesT

    // Merging the step's JSON over the defaults lets missing keys decode as empty strings; if
    // decoding still fails, the panel shows empty defaults.
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())

    for {
      bucketChoices <- bucketChoicesT
    } yield {
      val bucketField = PanelItem.select(
        "bucket", "Bucket", Json.fromString(info.bucket), bucketChoices)

      val pathField = PanelItem.text("path", "Path Field", info.path)

      Panel(bucketField :: pathField :: Nil)
    }
  }

  def savePanel(cxt: PBC, step: ETLStep, results: Json) = Task {
    val json = InfoJson.deepMerge(results)

    // A decoding failure becomes its message as Left; on success the decoded, normalized settings
    // replace the step's JSON.
    json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)

    // On success, the flow is a function waiting for the input stream.
    json.as[Info].bimap(error(step, _), info => from => run(cxt)(info)(from))
  }

  def run(cxt: Builder.Context)(info: Info)
         (from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time, keeping their order.
    from mapEval { doc => getFile(cxt, info, doc) }

  def getFile(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val reply = for {
      bucket <- EitherT(Bucket.load(info.bucket)): EitherT[Task, LogMessage, Bucket]
      creds  <- EitherT(S3Logic.credentials(cxt.user, bucket))

      result <- EitherT(Task(S3Logic.client(bucket, creds) { s3Client =>
        tryGetFile(info, doc, bucket)(s3Client)
      })): EitherT[Task, LogMessage, Result]
    } yield result

    reply.value.flatMap {
      case Right(Result(doc, msg)) =>
        cxt.logRecord(doc, msg)

      case Left(msg) =>
        log(msg)
        // The original record is kept, with the message text added under "error".
        cxt.logRecord(doc.updated("error" -> msg.msg), msg)
    }
  }

  def extraPath(info: Info, doc: ETLRecord): String =
    // If the path is empty, or the field is missing or not a string, the key is bucket.path alone;
    // with "in/" and a field value "a.csv" the key is "in/a.csv".
    if (info.path.isEmpty) ""
    else BsonETL.get(doc, info.path) match {
      case Some(value: BsonString) => value.getValue
      case _ => ""
    }

  def tryGetFile(info: Info, doc: ETLRecord, bucket: Bucket)
    (s3Client: S3Client): Result =
  try {
    getFile(info, doc, bucket, s3Client)
  }
  catch { case ex: Exception =>
    log.error("Get failed: " + ex, ex)
    Result(doc, LogMessage.Error("S3Get failed: " + ex))
  }

  def getFile(info: Info, doc: ETLRecord, bucket: Bucket, s3Client: S3Client): Result = {
    val extra = extraPath(info, doc)
    val location = bucket.path + extra
    val req = GetObjectRequest.builder.bucket(bucket.bucket).key(location).build

    // The whole object is read into memory as a byte array.
    val s3Obj = s3Client.getObjectAsBytes(req)
    val bytes = s3Obj.asByteArray()
    // A null content type is wrapped as None instead of being stored as null.
    val mimeType = Option(s3Obj.response.contentType())
    val msg = LogMessage.Info(s"Read ${bytes.length} bytes from " + bucket.info(extra))

    Result(
      doc.updated("bytes" -> BsonBinary(bytes), "length" -> bytes.length,
        "mimeType" -> mimeType), msg)
  }
}
