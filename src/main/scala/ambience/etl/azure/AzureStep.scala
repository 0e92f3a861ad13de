/*
 * Per record, run resolves the location, loads the container entry, obtains the user's credentials
 * and opens a client for apply, each stage in EitherTELM so the first Left skips the rest; build
 * flattens the list it returns, so a record may become several or none.
 */
package ambience.etl.azure

import ambience.arch.EitherTELM
import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder => PB, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.azure.storage.blob.BlobContainerClient
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

/**
 * An Azure step on the blob at the container's path followed by the value of the record's path field (as AzurePut
 * writes it), with the user's access to the container's secret. A failure passes the record on with its "error".
 */
abstract class AzureStep(id: String) extends PB with LoggingHelper2 {
  import AzureStep.{Info, Result}
  /**
   * The id also tags failure messages: id "Get" gives step type azure.Get and errors "AzureGet
   * failed: ...".
   */
  val stepType: ETLStepType = ETLStepType(s"azure.$id")

  /** What the step makes of the record, given the blob's name (location) in the container. */
  def apply(doc: ETLRecord, bucket: BlobContainerInfo, extra: String, location: String, bcc: BlobContainerClient): Result

  def buildPanel(cxt: PB.Context, step: ETLStep): Task[Panel] = {
    // Settings that fail to decode show an empty panel.
    val info = Info.decode(step.json).getOrElse(Info())
    AzureCategory.bucketChoicesT.map { choices =>
      Panel(List(PanelItem.select("blobContainer", "Container", Json.fromString(info.blobContainer), choices),
        PanelItem.text("path", "Path Field", info.path)))
    }
  }

  def savePanel(cxt: PB.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(Info.decode(results).bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info.decode(step.json).bimap(error(step, _), info => (from: Observable[ETLRecord]) => from.flatMap { doc =>
      Observable.fromTask(run(cxt, info, doc)).flatMap(Observable.fromIterable)
    })

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[List[ETLRecord]] = {
    // An empty path setting or a non-string value adds nothing, leaving the container path as the
    // location.
    val extra = BsonETL.get(doc, info.path) match {
      case Some(v: BsonString) if info.path.nonEmpty => v.getValue
      case _                                         => ""
    }
    val reply = for {
      bucket <- EitherTELM(BlobContainerInfo.load(info.blobContainer))
      creds  <- EitherTELM(AzureLogic.userBuilder(cxt.user, bucket))
      result <- EitherTELM(Task(AzureLogic.client(bucket, creds) { bcc =>
        // No separator is added: path "in/" and extra "a.csv" give "in/a.csv". Only Exception is
        // caught, so errors from the JVM escape.
        try apply(doc, bucket, extra, s"${bucket.path}$extra", bcc)
        catch { case ex: Exception => Result(List(doc.updated("error" -> s"Azure$id failed: $ex")), LogMessage.Error(s"Azure$id failed: $ex")) }
      }))
    } yield result
    reply.value.flatMap {
      case Right(Result(docs, msg)) => cxt.logT(msg).as(docs)
      // A load or credential Left is logged through LoggingHelper2 and also on the record, which
      // carries the message as its error.
      case Left(msg) =>
        log(msg)
        cxt.logRecord(doc.updated("error" -> msg.msg), msg).map(List(_))
    }
  }
}

object AzureStep {
  final case class Info(blobContainer: String = "", path: String = "")

  object Info {
    /**
     * Keys left out keep their default empty strings.
     */
    def decode(json: Json): Either[io.circe.DecodingFailure, Info] = Info().asJson.deepMerge(json).as[Info]
  }

  final case class Result(docs: List[ETLRecord], msg: LogMessage)
}
