package ambience
package etl
package rest

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import io.circe.Json
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.bson.{BsonDocument, BsonString, BsonValue}

import scala.util.{Try, Using}

/** The steps that call REST services, and the request and reply handling the URL and post readers share. */
object RESTCategory extends ETLNodeCategory {
  /** Whether (and how) a reply's headers go into the record: not at all, as a document, or as name/value pairs. */
  object IncludeHeaders {
    val None  = "None"
    val Map   = "Map"
    val Array = "Array"
    val Choices: List[Panel.SelectChoice] = List(None, Map, Array).map(c => Panel.SelectChoice(c, Json.fromString(c)))
  }

  lazy val all: List[PanelBuilder] = List(RESTRequest)

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.rest", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)

  /** A reply: its status, body, content type (without parameters) and headers. */
  final case class Reply(status: Int, bytes: Array[Byte], mimeType: String, headers: Array[(String, String)]) {
    def text: String = new String(bytes, "UTF-8")

    /** The body as a document or array when it is JSON, else as text. */
    def body: BsonValue =
      Try(BsonDocument.parse(text): BsonValue)
        .orElse(Try(BsonDocument.parse(s"""{"a": $text}""").get("a")).filter(_.isArray))
        .getOrElse(BsonString(text))
  }

  def execute(request: HttpUriRequest): Reply =
    Using.resource(HttpClients.createDefault()) { client =>
      Using.resource(client.execute(request)) { r =>
        val entity = Option(r.getEntity)
        Reply(r.getStatusLine.getStatusCode, entity.map(EntityUtils.toByteArray).getOrElse(Array.emptyByteArray),
          entity.flatMap(e => Option(e.getContentType)).map(_.getValue.takeWhile(_ != ';').trim).getOrElse(""),
          r.getAllHeaders.map(h => h.getName -> h.getValue))
      }
    }

  /** A header or parameter value: "$path" takes the record's value there, anything else is itself. */
  def value(doc: ETLRecord, v: String): String =
    if (v.startsWith("$") && v.length > 1)
      BsonETL.get(doc, v.drop(1)).map {
        case s: BsonString => s.getValue
        case other         => BsonToJson.toJson(other).map(_.noSpaces).getOrElse("")
      }.getOrElse("")
    else v
}
