/*
 * Subclasses choose the HTTP method through createRequestBuilder. build decodes the step into Info
 * and hands it to run, which calls send for each record inside a Task, so an exception becomes a
 * logged record rather than a failed stream. send fills the URL, parameters and headers from the
 * record, executes with a fresh client and returns {status, body}. buildPanel and savePanel read
 * and write the same Info for the editor.
 */
package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.rest.{HeaderInfo, ParameterInfo}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.bson.{BsonDocument, BsonInt32, BsonString}

import java.nio.charset.StandardCharsets.UTF_8
import scala.util.{Try, Using}

/**
 * Base of the steps that send a form (parameters, as a query or a form body depending on the request builder) to a
 * URL for each record and put the reply, {status, body} (the body a document when it is a JSON object), in output.
 * A parameter value "$path" takes the record's value there. A failed request is logged and the record passes.
 */
abstract class AbstractFormReader extends PanelBuilder:
  case class Info(url: String = "", parameters: List[ParameterInfo] = Nil, headers: List[HeaderInfo] = Nil,
                  output: String = "response")

  def createRequestBuilder(): RequestBuilder

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Merging the step's JSON over Info().asJson lets a step omit fields, which then keep their
    // defaults. A decoding failure becomes the step's BuildError.
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      Task(send(info, doc)).attempt.flatMap {
        // An output name that safeFieldName rejects falls back to "response".
        case Right(reply) => Task.now(BsonETL.put(doc, Util.safeFieldName(info.output).getOrElse("response"), reply))
        case Left(ex)     => cxt.logRecord(doc, LogMessage.Error(s"${stepType.id} ${info.url}: $ex"))
      }
    }

  def value(doc: ETLRecord, v: String): String =
    // Only "$" followed by a path is a reference, so a lone "$" or any other text is sent
    // literally. For example, "$user.id" with user.id = 7 sends the JSON text "7", and a missing
    // path sends "".
    if v.startsWith("$") && v.length > 1 then
      BsonETL.get(doc, v.drop(1)).map {
        case s: BsonString => s.getValue
        case other         => BsonToJson.toJson(other).map(_.noSpaces).getOrElse("")
      }.getOrElse("")
    else v

  def send(info: Info, doc: ETLRecord): BsonDocument =
    val builder = createRequestBuilder().setUri(Util.substituteDocumentValues(info.url, doc))
    info.parameters.foreach(p => builder.addParameter(p.name, value(doc, p.value)))
    info.headers.foreach(h => builder.addHeader(h.name, value(doc, h.value)))
    // Using closes the response and then the client, even when reading the entity throws.
    Using.resource(HttpClients.createDefault()) { client =>
      Using.resource(client.execute(builder.build())) { response =>
        val text = Option(response.getEntity).map(EntityUtils.toString(_, UTF_8)).getOrElse("")
        // A body that doesn't parse as a JSON document is kept as the raw text. A reply with no
        // entity gives "".
        val body = Try(BsonDocument.parse(text)).getOrElse(BsonString(text))
        new BsonDocument("status", BsonInt32(response.getStatusLine.getStatusCode)).append("body", body)
      }
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Unlike build, this decodes the step's JSON without merging the defaults first, and shows
    // Info() if that fails.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val parameter = Panel(List(PanelItem.text("name", "Name", ""), PanelItem.text("value", "Value", "")))
    Task(Panel(List(
      PanelItem.text("url", "URL", info.url),
      PanelItem.multi("parameters", "Parameters", parameter, info.parameters.map(_.asJson)),
      PanelItem.multi("headers", "Headers", parameter, info.headers.map(_.asJson)),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // The re-encoded Info is stored, so the saved step holds every field.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
