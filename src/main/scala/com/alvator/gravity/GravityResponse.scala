package com.alvator.gravity

import java.nio.charset.StandardCharsets

import com.alvator.arch.DataBytes
import com.alvator.gravity.Gravity.{Header, Headers, Status}

/** An HTTP response: status, headers and a body of any kind (in memory, a file or a stream). */
case class GravityResponse(status: Status = Status.OK, headers: Headers = Headers.empty, body: DataBytes = DataBytes.empty) {

  /** The response with the header added after the ones it has. */
  def withHeader(header: Header): GravityResponse = copy(headers = headers + header)
}

object GravityResponse {

  val Html: Header = Header.ContentType("text/html; charset=UTF-8")
  val Javascript: Header = Header.ContentType("text/javascript; charset=UTF-8")

  /** A given, so that a wildcard import of GravityResponse leaves io.circe.Json visible; name it to use it. */
  given Json: Header = Header.ContentType("application/json; charset=UTF-8")

  private[gravity] val TextPlain: Header = Header.ContentType("text/plain; charset=UTF-8")

  def json(s: String): GravityResponse = GravityResponse(Status.OK, Headers(Json), DataBytes(s))
  def json(j: io.circe.Json): GravityResponse = json(j.noSpaces)
  def text(s: String): GravityResponse = GravityResponse(Status.OK, Headers(TextPlain), DataBytes(s))
  def html(s: String): GravityResponse = GravityResponse(Status.OK, Headers(Html), DataBytes(s))
  def javascript(s: String): GravityResponse = GravityResponse(Status.OK, Headers(Javascript), DataBytes(s))

  /** Content-Disposition headers; the filename goes in plain ASCII and, RFC 6266 style, UTF-8 encoded. */
  object ContentDisposition {
    def attachment(filename: String): Header = header("attachment", Some(filename))
    def inline(filename: String): Header = header("inline", Some(filename))
    def inline(optFilename: Option[String]): Header = header("inline", optFilename)

    private def header(kind: String, optFilename: Option[String]): Header =
      Header("Content-Disposition", optFilename.fold(kind) { name =>
        val ascii = name.map(c => if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') '_' else c)
        s"""$kind; filename="$ascii"; filename*=UTF-8''${encode(name)}"""
      })

    /** RFC 5987 percent-encoding: everything but letters, digits and !#$&+-.^_`|~ */
    private def encode(s: String): String =
      s.getBytes(StandardCharsets.UTF_8).map { b =>
        val c = (b & 0xff).toChar
        if (c.isLetterOrDigit && c < 0x80 || "!#$&+-.^_`|~".contains(c)) c.toString else "%%%02X".format(b & 0xff)
      }.mkString
  }
}
