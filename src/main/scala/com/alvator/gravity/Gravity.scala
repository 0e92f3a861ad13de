package com.alvator.gravity

import java.net.URI
import java.nio.charset.{Charset, StandardCharsets}

import com.alvator.arch.{DataBytes, FullDataBytes}
import monix.eval.Task

/** The HTTP layer's types and constants: handlers, methods, status codes, headers, stock responses, request bodies. */
object Gravity {

  type Handler = GravityRequest => Task[GravityResponse]

  type GravityTask = Task[GravityResponse]

  export com.alvator.arch.{Path, Segment, WildcardSegment}

  val UTF_8: Charset = StandardCharsets.UTF_8

  /** The request header that carries the client's IP as a proxy in front of the server reported it. */
  val ElxPeerIP: String = "X-Elx-Peer-IP"

  // ---------------------------------------------------------------------------------------------- methods

  final case class HttpMethod(name: String)

  val GET: HttpMethod = HttpMethod("GET")
  val POST: HttpMethod = HttpMethod("POST")
  val DELETE: HttpMethod = HttpMethod("DELETE")

  // ---------------------------------------------------------------------------------------------- status

  /** A status is its numeric code. */
  type Status = Int

  object Status {
    def apply(code: Int): Status = code

    val OK: Status = 200
    val Found: Status = 302
    val NotModified: Status = 304
    val TemporaryRedirect: Status = 307
    val BadRequest: Status = 400
    val Unauthorized: Status = 401
    val Forbidden: Status = 403
    val NotFound: Status = 404
    val MethodNotAllowed: Status = 405
    val InternalServerError: Status = 500
  }

  // ---------------------------------------------------------------------------------------------- headers

  final case class Header(name: String, value: String)

  object Header {
    def ContentType(value: String): Header = Header("Content-Type", value)

    /** Throws on a value that is not a URI. */
    def Location(uri: String): Header = Header("Location", new URI(uri).toString)

    /** The tag quoted, as the header carries it. */
    def ETag(tag: String): Header = Header("ETag", "\"" + tag + "\"")
  }

  /** Headers in order; names compare without regard to case. */
  final case class Headers(items: List[Header]) {
    def get(name: String): Option[String] = items.find(_.name.equalsIgnoreCase(name)).map(_.value)
    def getAll(name: String): Seq[String] = items.filter(_.name.equalsIgnoreCase(name)).map(_.value)
    def ++(other: Headers): Headers = Headers(items ++ other.items)
    def +(header: Header): Headers = Headers(items :+ header)
  }

  object Headers {
    def apply(headers: Header*): Headers = new Headers(headers.toList)
    val empty: Headers = new Headers(Nil)
  }

  // ---------------------------------------------------------------------------------------------- responses

  /** A response with no body, or, called with a message, with the message as its text body. */
  class StockResponse(code: Status, text: String)
      extends GravityResponse(code, if (text.isEmpty) Headers.empty else Headers(GravityResponse.TextPlain), DataBytes(text)) {
    def apply(): GravityResponse = this
    def apply(msg: String): GravityResponse = GravityResponse.text(msg).copy(status = code)
  }

  object OkResponse extends StockResponse(Status.OK, "")
  object BadRequestResponse extends StockResponse(Status.BadRequest, "Bad Request")
  object ForbiddenResponse extends StockResponse(Status.Forbidden, "Forbidden")
  object NotFoundResponse extends StockResponse(Status.NotFound, "Not Found")
  object MethodNotAllowedResponse extends StockResponse(Status.MethodNotAllowed, "Method Not Allowed")

  def TempRedirectResponse(url: String): GravityResponse =
    GravityResponse(Status.TemporaryRedirect, Headers(Header.Location(url)))

  def NotModified(etag: String): GravityResponse = GravityResponse(Status.NotModified, Headers(Header.ETag(etag)))

  /** A stock response as a Task; called with a message it gives the response with that text body. */
  opaque type ResponseT <: Task[GravityResponse] = Task[GravityResponse]

  object ResponseT {
    def apply(response: StockResponse): ResponseT = Task.now(response)

    extension (t: ResponseT) {
      def apply(): Task[GravityResponse] = t
      def apply(msg: String): Task[GravityResponse] = t.map {
        case stock: StockResponse => stock(msg)
        case other                => other
      }
    }
  }

  val OkResponseT: ResponseT = ResponseT(OkResponse)
  val BadRequestResponseT: ResponseT = ResponseT(BadRequestResponse)
  val ForbiddenResponseT: ResponseT = ResponseT(ForbiddenResponse)
  val NotFoundResponseT: ResponseT = ResponseT(NotFoundResponse)
  val MethodNotAllowedResponseT: ResponseT = ResponseT(MethodNotAllowedResponse)

  val OkHandler: Handler = _ => OkResponseT
  val BadRequestHandler: Handler = _ => BadRequestResponseT
  val ForbiddenHandler: Handler = _ => ForbiddenResponseT
  val NotFoundHandler: Handler = _ => NotFoundResponseT

  // ---------------------------------------------------------------------------------------------- request bodies

  sealed trait RequestBody

  /** A body taken as it came (JSON, text, binary). */
  final case class RequestBytes(bytes: DataBytes) extends RequestBody

  /** A url-encoded or multipart form. */
  final case class FormItems(items: List[FormItem]) extends RequestBody {
    def get(name: String): Option[FormItem] = items.find(_.name == name)
  }

  object FormItems {
    val empty: FormItems = FormItems(Nil)
  }

  sealed trait FormItem {
    def name: String
  }

  final case class AttributeItem(name: String, value: String) extends FormItem

  final case class FileUploadItem(
    name: String,
    filename: String,
    length: Long,
    data: FullDataBytes,
    optContentType: Option[String]
  ) extends FormItem
}
