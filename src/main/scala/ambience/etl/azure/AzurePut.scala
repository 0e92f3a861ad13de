/*
 * Uploads the binary "bytes" field of each ETL record to an Azure blob container as the azure.Put
 * step, and builds the settings panel for that step. The step's JSON settings are merged over the
 * empty Info defaults and decoded. build turns them into a flow that runs putFile on each record.
 * putFile loads the container and the user's credentials, opens a client and uploads under the
 * container path plus a path read from the record. Success adds an azure-put-info subdocument to
 * the record; load, credential and upload errors are instead logged and attached to the record.
 */
package ambience.etl.azure

import com.alvator.arch.LoggingHelper2
import cats.implicits._
import monix.eval.Task
import monix.reactive.Observable
import com.alvator.arch.LogMessage
import ambience.etl.ETLRecord
import org.bson.BsonString
import ambience.arch.EitherTELM
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import ambience.etl._
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder => PB, PanelItem}
import ambience.panel.Panel
import com.azure.storage.blob.BlobContainerClient
import ambience.etl.azure.AzureLogic.userBuilder
import java.io.ByteArrayInputStream
import com.azure.storage.blob.models.BlobHttpHeaders
import com.azure.storage.blob.BlobClient

object AzurePut extends PB with LoggingHelper2 {
  val stepType = ETLStepType("azure.Put")

  final case class Info(
      blobContainer: String = "",
      path: String = "",
      mimeType: String = ""
  )

  val InfoJson = Info().asJson

  final case class Result(doc: ETLRecord, msg: LogMessage)

  def buildPanel(
      cxt: PB.Context,
      step: ETLStep
  ): Task[Panel] = {
    // Settings that fail to decode fall back to an empty Info, so the panel still opens, with
    // blank fields.
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())

    AzureCategory.bucketChoicesT.map { bucketChoices =>
      val bucketField = PanelItem.select(
        "blobContainer",
        "Container",
        Json.fromString(info.blobContainer),
        bucketChoices
      )
      val pathField = PanelItem.text("path", "Path Field", info.path)
      val mimeTypeField =
        PanelItem.text("mimeType", "MimeType Field", info.mimeType)
      Panel(List(bucketField, pathField, mimeTypeField))
    }
  }

  def savePanel(
      cxt: PB.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // Merging over InfoJson fills any field the panel did not send with an empty string; a decode
    // failure is returned as its message.
    val json = InfoJson.deepMerge(results)
    json.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)

    // A decode failure becomes a build error for this step; otherwise the flow closes over the
    // decoded Info.
    json.as[Info].bimap(
      err => error(step, err),
      info => (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )
  }

  def run(
      cxt: Builder.Context
  )(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // mapEval waits for each upload before the next, so records keep their order.
    from.mapEval {
      doc => putFile(cxt, info, doc)
    }
  }

  def putFile(
      cxt: Builder.Context,
      info: Info,
      doc: ETLRecord
  ): Task[ETLRecord] = {
    // Each step short-circuits on Left, so an unknown container skips both the credential lookup
    // and the upload.
    val reply = for {
      bucket <- EitherTELM(BlobContainerInfo.load(info.blobContainer))
      creds <- EitherTELM(userBuilder(cxt.user, bucket))
      result <- EitherTELM(
        Task(AzureLogic.client(bucket, creds)(tryPutFile(info, doc, bucket)))
      )
    } yield result

    reply.value.flatMap(_ match {
      case Right(Result(doc, msg)) => cxt.logRecord(doc, msg)

      case Left(msg) => {
        log(msg)
        // The record is still emitted, now with an "error" field holding the message text.
        cxt.logRecord(doc.updated("error" -> msg.msg), msg)
      }
    })
  }

  def extraPath(info: Info, doc: ETLRecord): String = {
    // The record field named by path must hold a string. For example, a bucket path "exports/" and
    // a field value "a.csv" give "exports/a.csv". A missing or non-string value gives "", which
    // uploads to the bucket path itself.
    if (info.path.isEmpty) ""
    else
      BsonETL.get(doc, info.path) match {
        case Some(value: BsonString) => value.getValue()
        case _                       => ""
      }
  }

  def mimeType(info: Info, doc: ETLRecord): String = {
    // A missing or non-string field falls back to the same generic binary type.
    if (info.mimeType.isEmpty) "application/octet-stream"
    else
      BsonETL.get(doc, info.mimeType) match {
        case Some(value: BsonString) => value.getValue()
        case _                       => "application/octet-stream"
      }
  }

  // Upload failures become an error result instead of failing the stream
  def tryPutFile(
      info: Info,
      doc: ETLRecord,
      bucket: BlobContainerInfo
  )(bcc: BlobContainerClient): Result = {
    try {
      putFile(info, doc, bucket, bcc)
    } catch {
      case ex: Exception => {
        log.error(s"Put failed: $ex", ex)
        Result(doc, LogMessage.Error(s"AzurePut failed: $ex"))
      }
    }
  }

  def putFile(
      info: Info,
      doc: ETLRecord,
      bucket: BlobContainerInfo,
      bcc: BlobContainerClient
  ): Result = {
    // Without a binary "bytes" field, nothing is uploaded and the record returns unchanged with an
    // error message.
    doc.get[org.mongodb.scala.bson.BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) => {
        val extra = extraPath(info, doc)
        val location = s"${bucket.path}$extra"
        val contentLength = bytes.size.toLong

        val bc: BlobClient = bcc.getBlobClient(location)
        // The true flag lets the upload overwrite an existing blob at the same location; the
        // content type is set afterwards in a separate call.
        bc.upload(new ByteArrayInputStream(bytes), contentLength, true)
        val headers = new BlobHttpHeaders()
        headers.setContentType(mimeType(info, doc))
        bc.setHttpHeaders(headers)

        // The info records the full blob path and byte count of what was sent.
        Result(
          doc.updated(
            "azure-put-info" -> ETLRecord(
              "storageAccount" -> org.mongodb.scala.bson.BsonString(bucket.storageAccount),
              "container" -> org.mongodb.scala.bson.BsonString(bucket.containerName),
              "path" -> org.mongodb.scala.bson.BsonString(location),
              "length" -> org.mongodb.scala.bson.BsonInt64(contentLength)
            )
          ),
          LogMessage.Info(s"Sent $contentLength bytes to ${bucket.info(extra)}")
        )

      }
      case None => Result(doc, LogMessage.Error("No bytes to put"))
    }
  }
}
