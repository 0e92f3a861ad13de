/*
 * Uploads the binary "bytes" field of each ETL record to an S3 bucket, as an ETL step set up
 * through a three-field panel. buildPanel and savePanel move step JSON to and from Info, and build
 * decodes the same Info into a flow built from run. For each record, putFile loads the bucket and
 * its credentials, opens a client and calls tryPutFile, which turns exceptions into an error
 * Result. Every record is logged and passed on, marked with s3-put-info on success or an "error"
 * field when setup fails.
 */
package ambience
package etl
package s3v2

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits.*
import com.alvator.arch.{LoggingHelper2, LogMessage}
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson.{BsonInt64, BsonString}
import software.amazon.awssdk.services.s3.model.PutObjectRequest
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.S3Client

import java.util

object S3Put extends PanelBuilder with LoggingHelper2:

  val stepType: ETLStepType = ETLStepType("s3v2.Put")

  final case class Info(
        bucket: String = "", path: String = "", mimeType: String = "")

  /**
   * Default JSON: merging step JSON over it fills any missing key with an empty string before
   * decoding Info.
   */
  val InfoJson: Json = Info().asJson

  final case class Result(doc: ETLRecord, msg: LogMessage)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val json = InfoJson.deepMerge(step.json)
    // If decoding still fails, the panel opens with an all-empty Info.
    val info = json.as[Info].toOption.getOrElse(Info())

    S3Category.bucketChoicesT map { bucketChoices =>
      val bucketField = PanelItem.select(
        "bucket", "Bucket", Json.fromString(info.bucket), bucketChoices)
      val pathField = PanelItem.text("path", "Path Field", info.path)
      val mimeTypeField =
        PanelItem.text("mimeType", "MimeType Field", info.mimeType)
      Panel(List(bucketField, pathField, mimeTypeField))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
      : Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // A decode failure becomes its message as Left; on success the step's JSON is replaced by
      // the re-encoded Info.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep)
      : Either[BuildError, BsonFlow] =
    val json = InfoJson.deepMerge(step.json)

    // A decode failure becomes a build error; otherwise run, given the context and Info, becomes
    // the flow.
    json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)
        (from: Observable[ETLRecord]) : Observable[ETLRecord] =
    // mapEval handles records one at a time and in order, each waiting for its own upload.
    from.mapEval(doc => putFile(cxt, info, doc))

  def putFile(cxt: Builder.Context, info: Info, doc: ETLRecord)
      : Task[ETLRecord] =
    // Each stage short-circuits on Left, so a failed bucket load or credential lookup skips the
    // upload entirely.
    val reply =
      for
        bucket <- EitherT(Bucket.load(info.bucket))
        creds  <- EitherT(S3Logic.credentials(cxt.user, bucket))
        result <- EitherT(
                      Task { S3Logic.client(bucket, creds)(tryPutFile(info, doc, bucket)) })
      yield result

    reply.value flatMap {
      case Right(Result(doc, msg)) => cxt.logRecord(doc, msg)
      // Setup failures are logged, and the record continues downstream carrying the message under
      // "error".
      case Left(msg)               =>
        log(msg)
        cxt.logRecord(doc.updated("error" -> msg.msg), msg) }

  def extraPath(info: Info, doc: ETLRecord): String =
    // An empty setting or a non-string field gives "", so the key is just the bucket path; a
    // bucket path "in/" and field value "a.pdf" give "in/a.pdf".
    if info.path.isEmpty then ""
    else
      BsonETL.get(doc, info.path) match
        case Some(bs: BsonString) => bs.getValue
        case _                    => ""

  def mimeType(info: Info, doc: ETLRecord): String =
    // Same lookup as extraPath, falling back to application/octet-stream.
    if info.mimeType.isEmpty then
      "application/octet-stream"
    else
      BsonETL.get(doc, info.mimeType) match
        case Some(bs: BsonString) => bs.getValue
        case _                    => "application/octet-stream"

  def tryPutFile(info: Info, doc: ETLRecord, bucket: Bucket)
        (s3Client: S3Client) : Result =
    try
      putFile(info, doc, bucket, s3Client)
    catch
      // Only Exception subclasses are caught; the record passes on unchanged with an Error
      // message.
      case ex: Exception =>
        log.error("Put failed: " + ex, ex)
        Result(doc, LogMessage.Error("S3Put failed: " + ex))

  def putFile(info: Info, doc: ETLRecord, bucket: Bucket,
        s3Client: S3Client): Result =
    // A record without a BsonBinary "bytes" field gets an error Result and S3 is never called.
    doc.get[BsonBinary]("bytes") map (_.getData) match
      case Some(bytes) =>
        val extra         = extraPath(info, doc)
        val location      = bucket.path + extra
        val contentLength = bytes.length.toLong

        // Passed through metadata(...), so these are stored as user-defined object metadata.
        val metadata = new util.HashMap[String, String]()
        metadata.put("Content-Length", String.valueOf(contentLength))
        metadata.put("Content-Type", mimeType(info, doc))

        val req =
          PutObjectRequest.builder()
            .bucket(bucket.bucket)
            .key(location)
            .metadata(metadata)
            .build()
        s3Client.putObject(req, RequestBody.fromBytes(bytes))

        // The record gains s3-put-info holding the region, the bucket, the full key and the byte
        // count.
        Result(
          doc.updated("s3-put-info" -> ETLRecord(
            "region" -> BsonString(bucket.region),
            "bucket" -> BsonString(bucket.bucket),
            "path"   -> BsonString(location),
            "length" -> BsonInt64(contentLength))),
          LogMessage.Info("Sent " + contentLength + " bytes to " +
            bucket.info(extra)))

      case None =>
        Result(doc, LogMessage.Error("No bytes to put"))
