/*
 * Renders a report for each ETL record passing through the step. A record must carry an "rml"
 * template path, while "mimeType" defaults to PDF and "renderDetails" defaults to an empty
 * document. The step's credential owner is looked up and the record is sent as JSON parameters to
 * the RMLEngine. The rendered bytes, filename and mimeType, or an error field, are then written
 * back onto the record.
 */
package ambience
package etl
package rml

import com.alvator.arch._
import ambience.api._
import api.ReportEngine._
import cats.implicits._
import io.circe._
import monix.eval._
import monix.reactive._
import org.bson._
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.Document

object Ambience5RMLRuntime extends Builder with LoggingHelper2 {
  override val stepType = ETLStepType("rml.Ambience5RMLRuntime")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right { from =>
      {
        run(cxt)(from)
      }
    }

  final case class Request(
    rml: String,
    mimeType: String,
    renderDetails: BsonDocument
  )

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval finishes each record's Task before starting the next, so renders run one at a time
    // in stream order.
    from.mapEval(doc => renderReport(cxt, doc))

  def renderReport(cxt: Builder.Context, doc: ETLRecord): Task[ETLRecord] =
    {
      for {
        rml <- doc.get[BsonString]("rml").map(_.getValue)
        mimeType = doc.get[BsonString]("mimeType").map(_.getValue).getOrElse(MimeTypes.PDF.value)
        renderDetails = doc.get[BsonDocument]("renderDetails").getOrElse(new BsonDocument())
      } yield Request(rml, mimeType, renderDetails)
    } match {
      case Some(req) => runRequest(cxt, doc, req)
      // Without an rml value the record is not rendered and only goes to logRecord with a debug
      // message.
      case _ =>
        cxt.logRecord(doc, LogMessage.Debug("Field named rml expected"))
    }

  def runRequest(cxt: Builder.Context, doc: ETLRecord, req: Request): Task[ETLRecord] =
    for {
      _ <- cxt.logT(LogMessage.Info(s"Rendering report ${req.rml} as ${req.mimeType}"))
      rendered <- {
        for {
          userOpt <- Helpers.user(cxt.credentials.owner)
          rendered <- userOpt match {
            case Some(user) =>
              // The whole record, rml field included, becomes the template parameters, and a
              // failed conversion falls back to an empty JSON object.
              val params: Json = BsonToJson(doc).getOrElse(Json.fromFields(List.empty))
              val renderDetails: Json = BsonToJson(req.renderDetails).getOrElse(Json.fromFields(List.empty))
              val request = ReportEngine.Request(TemplatePath(req.rml), MimeType(req.mimeType), params, renderDetails)
              rmlEngine.renderReport(user, request)
            case None =>
              val error = ReportEngine.Error(
                s"Can't obtain user credentials for ${cxt.credentials.owner}",
                Document()
              )
              // A missing user becomes a Left, so it takes the same error path as an engine
              // failure.
              Task.now(Left(error))
          }
        } yield rendered
      }
      out <- rendered match {
        case Right(result) =>
          val filename = buildFilename(req)
          val doc2 = doc
            .updated("bytes", BsonBinary(result.bytes.bytes))
            .updated("filename", BsonString(filename))
            .updated("mimeType", req.mimeType)
          cxt.logRecord(doc2, LogMessage.Info(s"Rendered report to ${result.bytes.length} bytes"))
        case Left(error) =>
          val doc2 = doc
            .updated("error", error.value)
          cxt.logRecord(doc2, LogMessage.Error(s"RML rendering failed: ${error.value}"))
      }
    } yield out

  def buildFilename(req: Request) =
    Path(req.rml).withExtension(MimeInfo.extension(MimeType(req.mimeType))).name

  /**
   * Lazy, so the engine is resolved on the first render.
   */
  lazy val rmlEngine: RMLEngine = Elixir.get[RMLEngine]
}
