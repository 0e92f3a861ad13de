/*
 * Lists S3 objects for each incoming record and emits one record per object, merged onto the input
 * record. The listing prefix is the bucket's base path plus an optional string read from the
 * record. buildPanel and savePanel edit the step's bucket and path settings. build decodes those
 * settings into a flow that calls getList for every record. Bucket lookup, credentials and the
 * client call are chained through EitherT, and a Left is logged and turned into a pass-through
 * record carrying an "error" field.
 */
package ambience.etl.s3v2

import scala.jdk.CollectionConverters._

import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64, BsonString}
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.{select, text}
import ambience.panel.Panel

object S3List extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("s3v2.List")

  final case class Info(bucket: String = "", path: String = "")
  /**
   * Defaults merged under the stored JSON, so a missing bucket or path key decodes as an empty
   * string instead of failing.
   */
  val InfoJson = Info().asJson

  final case class Result(docs: List[ETLRecord], msg: LogMessage)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // An undecodable configuration still shows an empty form rather than failing the panel.
    val info = json.as[Info].toOption.getOrElse(Info())
    S3Category.bucketChoicesT.map {
      case bucketChoices =>
        val bucketField = select("bucket", "Bucket", Json.fromString(info.bucket), bucketChoices)
        val pathField = text("path", "Path Field", info.path)
        Panel(List(bucketField, pathField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // On success the step JSON is replaced by just the bucket and path fields, which drops any
      // other keys.
      json.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // The Right is a function still waiting for the input Observable, so nothing runs until the
    // flow is applied.
    json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)(_)
    )
  }

  def run
    (cxt: Builder.Context)
    (info: Info)
    (from: Observable[ETLRecord])
  : Observable[ETLRecord] =
    from.flatMap(doc => getList(cxt, info, doc))

  def getList
    (cxt: Builder.Context, info: Info, doc: ETLRecord)
  : Observable[ETLRecord] = {
    val reply = for {
      bucket <- EitherT(Bucket.load(info.bucket))
      creds <- EitherT(S3Logic.credentials(cxt.user, bucket))
      result <- EitherT(Task(S3Logic.client[Result](bucket, creds)(tryGetList(info, doc, bucket))))
    } yield result

    for {
      result <- Observable.fromTask(reply.value)
      // Either the error or the success summary is logged before any record is emitted.
      _ <- Observable.fromTask(cxt.logT(getMessage(result)))
      // A Left becomes a one-record Result, so the input record still flows on, tagged with the
      // error.
      fixed <- Observable(result.left.map(fixResult(doc)).merge)
      doc <- Observable.fromIterable(fixed.docs)
    } yield doc
  }

  def getMessage(result: Either[LogMessage, Result]): LogMessage =
    result.map(_.msg).merge

  // Logs the failure and passes the input record on, tagged with the error text
  def fixResult(doc: ETLRecord)(msg: LogMessage): Result = {
    log(msg)
    Result(List(doc.updated("error" -> msg.msg)), msg)
  }

  def extraPath(info: Info, doc: ETLRecord): String =
    // A missing field or a non-string value also gives an empty suffix, so the whole base path is
    // listed.
    if (info.path.isEmpty) ""
    else BsonETL.get(doc, info.path) match {
      case Some(value: BsonString) => value.getValue
      case _ => ""
    }

  def tryGetList
    (info: Info, doc: ETLRecord, bucket: Bucket)
    (s3Client: S3Client)
  : Result =
    try getList(info, doc, bucket, s3Client) catch {
      case ex: Exception =>
        log.error(s"List failed: $ex", ex)
        // Unlike fixResult, the record passes through unchanged with no "error" field; only the
        // message reports the failure.
        Result(List(doc), LogMessage.Error(s"S3List failed: $ex"))
    }

  def getList
    (info: Info, doc: ETLRecord, bucket: Bucket, s3Client: S3Client)
  : Result = {
    val extra = extraPath(info, doc)
    // For example, base path "data/" and a field value "in/" give the prefix "data/in/".
    val location = bucket.path + extra
    val req = ListObjectsV2Request.builder.bucket(bucket.bucket).prefix(location).build()
    val result = s3Client.listObjectsV2Paginator(req)
    // The paginator's contents spans every page, and toList fetches them all before returning.
    val summaries = result.contents.asScala.toList
    val records = summaries.map(summary =>
      ETLRecord(
        "name" -> BsonString(summary.key),
        "length" -> BsonInt64(summary.size),
        "lastModified" -> BsonDateTime(summary.lastModified.toEpochMilli)))
    val msg = LogMessage.Info(s"List S3 objects ${bucket.info(extra)} got ${summaries.length} files")
    // If no objects match, no records are emitted and the input record is dropped.
    Result(records.map(doc ++ _), msg)
  }
}
