package ambience.etl.src

import ambience.etl.*
import ambience.etl.rest.{HeaderInfo, RESTCategory}
import ambience.etl.serverui.PanelItem
import com.alvator.arch.LogMessage
import io.circe.generic.auto.*
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import org.apache.http.HttpEntity
import org.apache.http.client.methods.RequestBuilder

/**
 * Base of the steps that POST a body built from each record's field to a URL (${path} takes the record's values)
 * and read the reply into the record, with its status and (as includeHeadersInResponse says) headers. A failed
 * request is logged and the record passes with its "error" set. The body comes from the defaultField of the record
 * when the step names no field.
 */
abstract class AbstractPostReader(defaultField: String)
  extends InfoStep[AbstractPostReader.Info](AbstractPostReader.Info(field = defaultField))(deriveCodec):
  type Info = AbstractPostReader.Info

  def entity(doc: ETLRecord, field: String): HttpEntity

  /** The reply's fields, as the record gets them. */
  def replyFields(reply: RESTCategory.Reply): ETLRecord

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.mapEval { doc =>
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

  def items(info: Info) = PanelItem.text("url", "URL", info.url) :: PanelItem.text("field", "Field", info.field) ::
    URLReader.headerItems(info.headers, info.includeHeadersInResponse)

object AbstractPostReader:
  case class Info(url: String = "", field: String = "", headers: List[HeaderInfo] = Nil,
                  includeHeadersInResponse: String = RESTCategory.IncludeHeaders.None)
