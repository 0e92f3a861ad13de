package ambience.gravity

import com.alvator.arch.{DataBytes, LogMessage}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityCookie, GravityRequest, GravityResponse}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task

import scala.annotation.targetName

/**
 * Handler builders that take what a handler needs from the request (body, path segments, form items, parameters,
 * cookies) and answer 400 Bad Request when it is missing.
 */
object GravityHelper {

  // ---------------------------------------------------------------------------------------------- bodies

  /** The body as JSON; a body that is missing or does not parse gets 400. */
  def withJsonBody(fn: Json => Handler): Handler = request =>
    jsonT(request).flatMap {
      case Some(json) => fn(json)(request)
      case None       => BadRequestResponseT("Invalid JSON body")
    }

  /** The body as UTF-8 text; a form instead of a body gets 400. */
  def withTextBody(fn: String => Handler): Handler = request =>
    textT(request).flatMap {
      case Some(text) => fn(text)(request)
      case None       => BadRequestResponseT("Text body expected")
    }

  /** The body parsed as JSON; None when there is no body, it is a form, or it does not parse. */
  def jsonT(request: GravityRequest): Task[Option[Json]] =
    textT(request).map(_.flatMap(text => parse(text).toOption))

  /** The body as UTF-8 text; None when the body is a form. */
  def textT(request: GravityRequest): Task[Option[String]] = request.body match {
    case RequestBytes(bytes) => textT(bytes).map(Some(_))
    case _: FormItems        => Task.now(None)
  }

  def textT(body: DataBytes): Task[String] = body.bytesT.map(new String(_, UTF_8))

  extension (data: DataBytes) {
    /** All the bytes, also of a file or a stream. */
    def bytesT: Task[Array[Byte]] = DataBytes.toFullT(data).map(_.bytes)
  }

  // ---------------------------------------------------------------------------------------------- path segments

  /**
   * The first unmatched segment: the value of a route's first "*", or the segment after a prefix route's pattern.
   * Without one, 400.
   */
  def seg1(fn: Segment => Handler): Handler = request => request.seg1(segment => fn(segment)(request))

  @targetName("seg1Both")
  def seg1(request: GravityRequest, fn: Segment => Task[GravityResponse]): Task[GravityResponse] = request.seg1(fn)

  extension (request: GravityRequest) {
    def seg1(fn: Segment => Task[GravityResponse]): Task[GravityResponse] =
      request.unmatchedPath.segments match {
        case first :: _ => fn(first)
        case _          => BadRequestResponseT("Missing path segment")
      }

    def seg2(fn: (Segment, Segment) => Task[GravityResponse]): Task[GravityResponse] =
      request.unmatchedPath.segments match {
        case first :: second :: _ => fn(first, second)
        case _                    => BadRequestResponseT("Missing path segments")
      }
  }

  /** The first two unmatched segments (see seg1). */
  def seg2(fn: (Segment, Segment) => Handler): Handler = request => request.seg2((a, b) => fn(a, b)(request))

  // ---------------------------------------------------------------------------------------------- form items, parameters

  /** A form attribute; missing, 400. */
  def formItem(name: String)(fn: String => Handler): Handler = formItems(name)(fn)

  def formItems(n1: String)(fn: String => Handler): Handler =
    withValues(formValue, n1)(vs => fn(vs(0)))

  def formItems(n1: String, n2: String)(fn: (String, String) => Handler): Handler =
    withValues(formValue, n1, n2)(vs => fn(vs(0), vs(1)))

  def formItems(n1: String, n2: String, n3: String)(fn: (String, String, String) => Handler): Handler =
    withValues(formValue, n1, n2, n3)(vs => fn(vs(0), vs(1), vs(2)))

  def formItems(n1: String, n2: String, n3: String, n4: String)(fn: (String, String, String, String) => Handler): Handler =
    withValues(formValue, n1, n2, n3, n4)(vs => fn(vs(0), vs(1), vs(2), vs(3)))

  def formItems(n1: String, n2: String, n3: String, n4: String, n5: String)(
    fn: (String, String, String, String, String) => Handler): Handler =
    withValues(formValue, n1, n2, n3, n4, n5)(vs => fn(vs(0), vs(1), vs(2), vs(3), vs(4)))

  /** A query parameter, or else a form attribute of that name; missing, 400. */
  def parameter(name: String)(fn: String => Handler): Handler = withValues(parameterValue, name)(vs => fn(vs(0)))

  def withParameter(name: String)(fn: String => Handler): Handler = parameter(name)(fn)

  def parameters(n1: String, n2: String, n3: String)(fn: (String, String, String) => Handler): Handler =
    withValues(parameterValue, n1, n2, n3)(vs => fn(vs(0), vs(1), vs(2)))

  def parameters(n1: String, n2: String, n3: String, n4: String)(fn: (String, String, String, String) => Handler): Handler =
    withValues(parameterValue, n1, n2, n3, n4)(vs => fn(vs(0), vs(1), vs(2), vs(3)))

  private def formValue(request: GravityRequest, name: String): Option[String] = request.formParameter(name)

  private def parameterValue(request: GravityRequest, name: String): Option[String] =
    request.parameter(name).orElse(request.formParameter(name))

  private def withValues(get: (GravityRequest, String) => Option[String], names: String*)(
    fn: IndexedSeq[String] => Handler): Handler = request => {
    val values = names.map(name => name -> get(request, name))
    values.collect { case (name, None) => name } match {
      case Seq()   => fn(values.flatMap(_._2).toIndexedSeq)(request)
      case missing => BadRequestResponseT(s"Missing ${missing.mkString(", ")}")
    }
  }

  // ---------------------------------------------------------------------------------------------- cookies, responses

  def getCookie(name: String)(fn: Option[GravityCookie] => Handler): Handler =
    request => fn(request.cookies.get(name))(request)

  /** LogMessage.None and Info are success (200, Info's text as body); anything else is 400 with its message. */
  def toResponse(lm: LogMessage): GravityResponse = lm match {
    case LogMessage.None                 => OkResponse
    case LogMessage.Info(msg)            => OkResponse(msg)
    case LogMessage.LogMessageList(list) =>
      list.find(m => m != LogMessage.None && !m.isInstanceOf[LogMessage.Info]).fold(OkResponse(lm.msg))(_ => BadRequestResponse(lm.msg))
    case other                           => BadRequestResponse(other.msg)
  }

  def redirectHandler(url: String): Handler = _ => Task.now(TempRedirectResponse(url))
}
