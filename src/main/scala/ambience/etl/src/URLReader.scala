package ambience.etl.src

import ambience.etl.*
import ambience.etl.rest.{HeaderInfo, RESTCategory}
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.{LogMessage, MimeInfo, enrichFile}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.generic.semiauto.deriveCodec
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.apache.http.client.methods.RequestBuilder
import org.bson.BsonBinary

import java.io.{File, IOException}

/**
 * Reads the URL (${path} takes the record's values) into each record: bytes, mimeType and, from a web server, status
 * and (as includeHeadersInResponse says) headers. A local file is read only below the folders of
 * `elixir.data.url.readable`. A refused or failed read is logged and the record passes with its "error" set.
 */
object URLReader extends InfoStep[URLReader.Info](URLReader.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("src.URLReader")

  case class Info(url: String = "", headers: List[HeaderInfo] = Nil,
                  includeHeadersInResponse: String = RESTCategory.IncludeHeaders.None)

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    run(cxt, stepType, info.headers, info.includeHeadersInResponse)(_ => info.url)

  def canRead(f: File): Boolean = URLConfig.URLReadable.exists(base => f == base || f.isChildOf(base))

  /** The flow of the URL readers: url gives each record's URL. */
  def run(cxt: Builder.Context, stepType: ETLStepType, headers: List[HeaderInfo], includeHeaders: String)
         (url: ETLRecord => String): BsonFlow =
    _.mapEval { doc =>
      Task(read(doc, url(doc), headers, includeHeaders)).attempt.flatMap {
        case Right(out) => Task.now(out)
        case Left(ex)   => cxt.logRecord(Builder.withError(doc, ex.getMessage), LogMessage.Error(s"${stepType.id}: ${ex.getMessage}"))
      }
    }

  def read(doc: ETLRecord, url: String, headers: List[HeaderInfo], includeHeaders: String): ETLRecord =
    val u = ETLURL(doc, url)
    u.optFile match
      case Some(f) =>
        if !canRead(f) then throw new IOException(s"Reading from ${u.resolved} disallowed (see elixir.data.url.readable)")
        doc ++ ETLRecord("bytes" -> BsonBinary(f.data), "mimeType" -> MimeInfo.mimeType(f.getName.split('.').last).value)
      case None =>
        val builder = RequestBuilder.get(u.resolved)
        headers.foreach(h => builder.addHeader(h.name, RESTCategory.value(doc, h.value)))
        val reply = RESTCategory.execute(builder.build())
        SourceCategory.withResponseHeaders(includeHeaders, reply.headers)(
          doc ++ ETLRecord("status" -> reply.status, "bytes" -> BsonBinary(reply.bytes), "mimeType" -> reply.mimeType))

  def headerItems(headers: List[HeaderInfo], includeHeaders: String): List[Panel.Item] =
    val pair = Panel(List(PanelItem.text("name", "Name", ""), PanelItem.text("value", "Value", "")))
    List(PanelItem.multi("headers", "Headers", pair, headers.map(_.asJson)),
      PanelItem.select("includeHeadersInResponse", "Include Headers In Response", Json.fromString(includeHeaders),
        RESTCategory.IncludeHeaders.Choices))

  def items(info: Info) = PanelItem.text("url", "URL", info.url) :: headerItems(info.headers, info.includeHeadersInResponse)
