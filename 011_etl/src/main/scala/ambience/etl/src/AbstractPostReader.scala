package ambience.etl.src

import ambience.etl.*
import ambience.etl.rest.{HeaderInfo, RESTCategory}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.apache.http.HttpEntity
import org.apache.http.client.methods.RequestBuilder

/**
 * Base of the steps that POST a body built from each record's field to a URL (${path} takes the record's values)
 * and read the reply into the record, with its status and (as includeHeadersInResponse says) headers. A failed
 * request is logged and the record passes with its "error" set.
 */
abstract class AbstractPostReader extends PanelBuilder:
  case class Info(url: String = "", field: String = "", headers: List[HeaderInfo] = Nil,
                  includeHeadersInResponse: String = RESTCategory.IncludeHeaders.None)

  /** The record's field that the body comes from, by default. */
  def defaultField: String

  def entity(doc: ETLRecord, field: String): HttpEntity

  /** The reply's fields, as the record gets them. */
  def replyFields(reply: RESTCategory.Reply): ETLRecord

  lazy val InfoJson: Json = Info(field = defaultField).asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      Task(post(info, doc)).attempt.flatMap {
        case Right(out) => Task.now(out)
        case Left(ex)   => cxt.logRecord(Builder.withError(doc, s"$ex"), LogMessage.Error(s"${stepType.id} ${info.url}: $ex"))
      }
    }

  def post(info: Info, doc: ETLRecord): ETLRecord =
    val builder = RequestBuilder.post(Util.substituteDocumentValues(info.url, doc)).setEntity(entity(doc, info.field))
    info.headers.foreach(h => builder.addHeader(h.name, RESTCategory.value(doc, h.value)))
    val reply = RESTCategory.execute(builder.build())
    SourceCategory.withResponseHeaders(info.includeHeadersInResponse, reply.headers)(
      doc ++ ETLRecord("status" -> reply.status, "mimeType" -> reply.mimeType) ++ replyFields(reply))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info(field = defaultField))
    Panel(PanelItem.text("url", "URL", info.url) :: PanelItem.text("field", "Field", info.field) ::
      URLReader.headerItems(info.headers, info.includeHeadersInResponse))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
