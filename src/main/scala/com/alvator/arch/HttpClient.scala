package com.alvator.arch

import java.nio.charset.StandardCharsets.UTF_8

import scala.util.Try

import io.circe.Json
import monix.eval.Task
import org.apache.hc.client5.http.fluent.{Form, Request, Response}
import org.apache.hc.core5.http.{ContentType, Header}
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.net.URIBuilder

/** A reply read whole: its status, headers and body. */
final class HttpClientResponse(val statusCode: Int, val headers: List[Header], val body: Array[Byte]) {
  def isOk: Boolean = statusCode >= 200 && statusCode < 300
  def bodyUtf8: String = new String(body, UTF_8)
}

/** Blocking HTTP calls (Apache HttpClient 5, fluent), and their Task forms. */
object HttpClientRequest {

  /** The URI with a syntax check; an unparsable one gives a Left. */
  def buildURI(s: String): Either[LogMessage, URIBuilder] =
    Try(new URIBuilder(s)).toEither.left.map(ex => LogMessage.Error(s"Bad URI $s: ${ex.getMessage}"))

  /** Reads the status, headers and body of an executed request (any status; no exception on 4xx/5xx). */
  def buildResponse(r: Response): HttpClientResponse =
    r.handleResponse { hr =>
      val body = Option(hr.getEntity).map(EntityUtils.toByteArray).getOrElse(Array.emptyByteArray)
      new HttpClientResponse(hr.getCode, hr.getHeaders.toList, body)
    }

  def get(uri: String, params: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty): HttpClientResponse = {
    val builder = uriOrThrow(uri)
    params.foreach((k, v) => builder.addParameter(k, v))
    execute(Request.get(builder.build), headers)
  }

  def getT(uri: String, params: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty): Task[HttpClientResponse] =
    Task(get(uri, params, headers))

  /** POSTs the form, URL-encoded. */
  def post(uri: String, form: Map[String, String], headers: Map[String, String]): HttpClientResponse = {
    val f = Form.form()
    form.foreach((k, v) => f.add(k, v))
    execute(Request.post(uriOrThrow(uri).build).bodyForm(f.build, UTF_8), headers)
  }

  def postT(uri: String, form: Map[String, String], headers: Map[String, String]): Task[HttpClientResponse] =
    Task(post(uri, form, headers))

  def postJson(uri: String, json: Json, headers: Map[String, String] = Map.empty): HttpClientResponse =
    execute(Request.post(uriOrThrow(uri).build).bodyString(json.noSpaces, ContentType.APPLICATION_JSON), headers)

  private def uriOrThrow(uri: String): URIBuilder =
    buildURI(uri).fold(lm => throw new IllegalArgumentException(lm.msg), identity)

  private def execute(request: Request, headers: Map[String, String]): HttpClientResponse = {
    headers.foreach((k, v) => request.addHeader(k, v))
    buildResponse(request.execute())
  }
}
