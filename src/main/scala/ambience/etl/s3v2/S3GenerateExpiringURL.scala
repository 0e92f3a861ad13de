/*
 * Adds a time-limited presigned S3 GET URL to each record as an ETL step, storing it in the
 * record's "url" field. The step's settings are the bucket, a record field holding the key suffix
 * and an expiry text. They are edited through a panel and always merged over defaults before
 * decoding. build turns them into a flow that passes each record to getFileURL. That method loads
 * the bucket and credentials, parses the expiry and presigns inside an S3 client, then logs the
 * record with the resulting message.
 */
package ambience.etl.s3v2

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import java.net.URI
import java.time.Duration
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import software.amazon.awssdk.services.s3.{S3Client, S3Configuration}
import software.amazon.awssdk.services.s3.model.GetObjectRequest
import software.amazon.awssdk.services.s3.presigner.S3Presigner
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest

import scala.util.matching._

object S3GenerateExpiringURL extends PanelBuilder with LoggingHelper2 {

    val stepType: ETLStepType = ETLStepType("s3v2.GenerateExpiringURL")

    /**
     * Defaults; deepMerge over InfoJson fills any key the stored step JSON lacks.
     */
    final case class Info(bucket: String = "", path: String = "", expiry: String = "7 days")
    val InfoJson: Json = Info().asJson

    /**
     * Matches input such as "3 days" or "1week"; the trailing s is optional, and getExpiry
     * lowercases and trims the text before matching.
     */
    val ExpiryRE: Regex = "(\\d+)\\s*(week|day|hour|minute|second)s?".r

    val OneSecondMS: Long = 1000L
    val OneMinuteMS: Long = 60L * OneSecondMS
    val OneHourMS: Long = 60L * OneMinuteMS
    val OneDayMS: Long = 24L * OneHourMS
    val OneWeekMS: Long = 7L * OneDayMS

    def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
        val json = InfoJson.deepMerge(step.json)
        // If the stored JSON still fails to decode, the panel shows the defaults.
        val info = json.as[Info].toOption.getOrElse(Info())
        for {
            bucketChoices <- S3Category.bucketChoicesT
        } yield {
            val bucketField = select("bucket", "Bucket", Json.fromString(info.bucket), bucketChoices)
            val pathField = text("path", "Path Field", info.path)
            val expiryField = text("expiry", "Expire After", info.expiry)
            val infoField = html("(Maximum expiry is 7 days)")
            Panel(List(bucketField, pathField, expiryField, infoField))
        }
    }

    def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
        Task {
            val json = InfoJson.deepMerge(results)
            // A decode failure becomes its message text; success replaces the step JSON with the
            // normalised Info.
            json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
        }
    }

    def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
        val json = InfoJson.deepMerge(step.json)
        // A decode failure becomes a BuildError through error(step); success yields run partially
        // applied, which serves as the flow.
        json.as[Info].bimap(error(step), info => run(cxt)(info))
    }

    def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
        // mapEval handles records one at a time, in order.
        from.mapEval(doc => getFileURL(cxt, info, doc))
    }

    final case class Result(doc: ETLRecord, msg: LogMessage)

    def getFileURL(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
        // EitherT stops at the first Left, so a missing bucket or a bad expiry means no S3 client
        // is opened.
        val reply = for {
            bucket <- EitherT(Bucket.load(info.bucket))
            creds <- EitherT(S3Logic.credentials(cxt.user, bucket))
            expiryMs <- EitherT(getExpiry(info.expiry))
            result <- EitherT(Task {
                S3Logic.client(bucket, creds) { s3Client =>
                    tryGetFileURL(info, doc, bucket, expiryMs)(s3Client)
                }
            })
        } yield result
        reply.value.flatMap {
            case Right(result) => cxt.logRecord(result.doc, result.msg)

            // The original record is kept, with the failure text copied into its "error" field.
            case Left(msg) =>
                log(msg)
                cxt.logRecord(doc.updated("error" -> msg.msg), msg)
        }
    }

    def getExpiry(s: String): Task[Either[LogMessage, Long]] = {
        Task {
            s.toLowerCase.trim match {
                case ExpiryRE(number, units) => getExpiry(number, units)
                case _ => Left(LogMessage.Error(s"Unknown expiry format: $s"))
            }
        }
    }

    /**
     * For "2" and "day", the result is 2 * 86400000 = 172800000 ms, within the 604800000 ms week
     * limit; "8 days" returns Left. The product is a Long because mult is a Long.
     */
    def getExpiry(number: String, units: String): Either[LogMessage, Long] = {
        number.toIntOption match {
            case Some(num) =>
                val mult = units match {
                    case "week"    => OneWeekMS
                    case "day"     => OneDayMS
                    case "hour"    => OneHourMS
                    case "minute"  => OneMinuteMS
                    case "second"  => OneSecondMS
                    case _         => 0L
                }
                val ms = mult * num
                if (ms <= OneWeekMS) Right(ms) else Left(LogMessage.Error("Maximum expiry is one week"))
            case None =>
                Left(LogMessage.Error(s"Can't parse integer $number"))
        }
    }

    /**
     * An exception during presigning becomes a Result with the unchanged record and an Error
     * message. The stream keeps going and the record gets no "error" field.
     */
    def tryGetFileURL(info: Info, doc: ETLRecord, bucket: Bucket, expiryMs: Long)(s3Client: S3Client): Result = {
        try {
            getFileURL(info, doc, bucket, expiryMs, s3Client)
        } catch {
            case ex: Exception =>
                log.error(s"Get failed: $ex", ex)
                Result(doc, LogMessage.Error(s"S3Get failed: $ex"))
        }
    }

    def getFileURL(info: Info, doc: ETLRecord, bucket: Bucket, expiryMs: Long, s3Client: S3Client): Result = {
        val extra = extraPath(info, doc)
        // The record's value is appended directly to bucket.path, with no separator added.
        val location = bucket.path + extra
        val req = GetObjectRequest.builder.bucket(bucket.bucket).key(location).build
        val presignRequest = GetObjectPresignRequest
            .builder
            .signatureDuration(Duration.ofMillis(expiryMs))
            .getObjectRequest(req)
            .build
        // signed as the client sends: the bucket's region and credentials, at the ambience.aws.s3.endpoint setting
        val conf = s3Client.serviceClientConfiguration
        val builder = S3Presigner.builder.region(conf.region).credentialsProvider(conf.credentialsProvider)
        // When an endpoint is configured, the presigner targets it and uses path-style URLs.
        ambience.etl.s3.S3Builder.endpoint.foreach(e =>
            builder.endpointOverride(URI.create(e)).serviceConfiguration(S3Configuration.builder.pathStyleAccessEnabled(true).build))
        val presigner: S3Presigner = builder.build
        // The finally closes the presigner even when presigning throws; a new presigner is built
        // for each record.
        val presignedRequest = try presigner.presignGetObject(presignRequest) finally presigner.close()
        val msg = LogMessage.Info(s"Presigned URL for ${bucket.info(extra)}")
        Result(doc.updated("url" -> BsonString(presignedRequest.url.toExternalForm())), msg)
    }

    /**
     * Returns "" when no path is configured or the field is missing or not a string, so the URL
     * then names bucket.path itself.
     */
    def extraPath(info: Info, doc: ETLRecord): String = {
        if (info.path.isEmpty) ""
        else {
            BsonETL.get(doc, info.path) match {
                case Some(value: BsonString) => value.getValue
                case _ => ""
            }
        }
    }
}
