package ambience
package etl
package rest

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.generic.semiauto.deriveCodec
import io.circe.syntax._
import monix.eval.Task
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.bson.{BsonBinary, BsonDocument, BsonString}

/**
 * Calls a REST service for each record: the method, the URL (${path} takes the record's values), the parameters
 * and headers ("$path" values from the record) and, for a body, the record's field (bytes, text or a document, sent
 * as JSON). The reply, {status, mimeType, body} (the body a document or array when it is JSON), goes in output; its
 * headers as includeHeadersInResponse says. A failed call is logged and the record passes.
 */
object RESTRequest extends InfoStep[RESTRequest.Info](RESTRequest.Info())(deriveCodec) {
  val stepType: ETLStepType = ETLStepType("rest.RESTRequest")

  final case class Info(method: String = "GET", url: String = "", parameters: List[ParameterInfo] = Nil,
                        headers: List[HeaderInfo] = Nil, body: String = "", output: String = "response",
                        includeHeadersInResponse: String = RESTCategory.IncludeHeaders.None)

  val Methods: List[Panel.SelectChoice] =
    List("GET", "POST", "PUT", "PATCH", "DELETE").map(m => Panel.SelectChoice(m, Json.fromString(m)))

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.mapEval { doc =>
      Task(call(info, doc)).attempt.flatMap {
        case Right(out) => Task.now(out)
        case Left(ex)   => cxt.logRecord(doc, LogMessage.Error(s"${stepType.id} ${info.url}: $ex"))
      }
    }

  def call(info: Info, doc: ETLRecord): ETLRecord = {
    val builder = RequestBuilder.create(info.method.toUpperCase).setUri(Util.substituteDocumentValues(info.url, doc))
    info.parameters.foreach(p => builder.addParameter(p.name, RESTCategory.value(doc, p.value)))
    info.headers.foreach(h => builder.addHeader(h.name, RESTCategory.value(doc, h.value)))
    if (info.body.nonEmpty) BsonETL.get(doc, info.body).foreach {
      case b: BsonBinary   => builder.setEntity(new ByteArrayEntity(b.getData, ContentType.APPLICATION_OCTET_STREAM))
      case s: BsonString   => builder.setEntity(new ByteArrayEntity(s.getValue.getBytes("UTF-8"), ContentType.TEXT_PLAIN))
      case d: BsonDocument => builder.setEntity(new ByteArrayEntity(ETLRecord(d).toJson().getBytes("UTF-8"), ContentType.APPLICATION_JSON))
      case _               => ()
    }
    val reply = RESTCategory.execute(builder.build())
    val out = BsonETL.put(doc, Util.safeFieldName(info.output, "response"),
      ETLRecord("status" -> reply.status, "mimeType" -> reply.mimeType, "body" -> reply.body).toBsonDocument)
    ambience.etl.src.SourceCategory.withResponseHeaders(info.includeHeadersInResponse, reply.headers)(out)
  }

  def items(info: Info) = {
    val pair = Panel(List(PanelItem.text("name", "Name", ""), PanelItem.text("value", "Value", "")))
    List(
      PanelItem.select("method", "Method", Json.fromString(info.method), Methods),
      PanelItem.text("url", "URL", info.url),
      PanelItem.multi("parameters", "Parameters", pair, info.parameters.map(_.asJson)),
      PanelItem.multi("headers", "Headers", pair, info.headers.map(_.asJson)),
      PanelItem.text("body", "Body Field", info.body),
      PanelItem.text("output", "Output", info.output),
      PanelItem.select("includeHeadersInResponse", "Include Headers In Response",
        Json.fromString(info.includeHeadersInResponse), RESTCategory.IncludeHeaders.Choices))
  }
}
