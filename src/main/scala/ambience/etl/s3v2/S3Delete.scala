/*
 * Deletes one S3 object per incoming ETL record, as a configurable pipeline step. The panel
 * methods read and write an Info (bucket name, record field path) stored in the step's JSON,
 * always merged over empty defaults. build turns that configuration into a flow that handles
 * records one at a time. For each record it loads the bucket, gets the user's credentials, deletes
 * the key formed from the bucket's path plus the record's field value, logs the outcome and passes
 * the record on.
 */
package ambience.etl.s3v2

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui._
import ambience.panel._
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest

object S3Delete
  extends PanelBuilder
    with LoggingHelper2 {

  final case class Info(bucket: String = "", path: String = "")

  final case class Result(doc: ETLRecord, msg: LogMessage)

  val stepType: ETLStepType = ETLStepType("s3v2.Delete")

  val InfoJson: Json = Info().asJson

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Keys in step.json override the defaults, so {"bucket":"b"} decodes to Info("b", "").
    val json: Json = InfoJson deepMerge step.json
    // JSON that fails to decode falls back to an empty Info rather than an error.
    val info: Info = json.as[Info].toOption.getOrElse(Info())

    S3Category.bucketChoicesT
      .map { bucketChoices =>
        val bucketField = PanelItem.select("bucket", "Bucket", Json.fromString(info.bucket), bucketChoices)
        val pathField   = PanelItem.text("path", "Path Field", info.path)
        Panel(List(bucketField, pathField))
      }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      val json: Json = InfoJson deepMerge results
      json.as[Info].bimap(_.message, { info =>
        step.copy(json = info.asJson)
      })
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = InfoJson deepMerge step.json

    // A decode failure becomes a BuildError; on success, run is partially applied so the flow only
    // waits for the record stream.
    json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info) _)
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => deleteFile(cxt, info, doc))

  def deleteFile(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val reply: EitherT[Task, LogMessage, Result] =
      for {
        bucket <- EitherT(Bucket.load(info.bucket))
        creds  <- EitherT(S3Logic.credentials(cxt.user, bucket))
        // Exceptions from the delete are caught in tryDeleteFile and come back as Right, so only
        // bucket or credential failures add an "error" field.
        result <- EitherT(Task(S3Logic.client(bucket, creds)(tryDeleteFile(info, doc, bucket))))
      }
      yield result

    reply.value.flatMap {
      case Right(result) => cxt.logRecord(result.doc, result.msg)
      case Left(msg)     =>
        log(msg)
        cxt.logRecord(doc.updated("error" -> msg.msg), msg)
    }
  }

  def extraPath(info: Info, doc: ETLRecord): String = {
    // With an empty path, or a missing or non-string field, the key is just bucket.path; for
    // example, path "in/" and field value "a.csv" give key "in/a.csv".
    if (info.path.isEmpty) ""
    else BsonETL.get(doc, info.path) match {
      case Some(value: BsonString)  => value.getValue
      case _                        => ""
    }
  }

  def tryDeleteFile(info: Info, doc: ETLRecord, bucket: Bucket)(s3Client: S3Client): Result = {
    try {
      deleteFile(info, doc, bucket, s3Client)
    }
    catch {
      case ex: Exception =>
        log.error("Delete failed: " + ex, ex)
        Result(doc, LogMessage.Error(s"S3Delete failed: " + ex))
    }
  }

  def deleteFile(info: Info, doc: ETLRecord, bucket: Bucket, s3Client: S3Client): Result = {
    val extra = extraPath(info, doc)

    val location = bucket.path + extra

    val req = DeleteObjectRequest.builder
      .bucket(bucket.bucket)
      .key(location)
      .build
    s3Client.deleteObject(req)

    Result(doc, LogMessage.Info(s"Deleted $location bytes from ${bucket.info(extra)}"))
  }

}
