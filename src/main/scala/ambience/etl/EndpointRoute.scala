/*
 * Each request flows through endpoint: it loads the named chain set as the user, finds an enabled
 * marker step in the named chain, builds the chain, makes the init record and hands the resulting
 * records to a reply function. Settings come only from that marker step. Every reply function
 * reads the records before answering: all and stream collect the whole output, while first, bytes
 * and redirect use only the first record.
 */
package ambience.etl

import ambience.module.UserDB.User
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

/**
 * HTTP endpoints that run a chain marked by a result.HttpEndpoint step (or, for a redirect, result.RedirectEndpoint):
 * `<kind>/<chain set>/<chain>`. The chain starts from one record: {parameters (query and form), headers (when the
 * step retains them), language (Accept-Language, when the step asks), body (a JSON object body) or bytes}.
 * endpoint answers every record as a JSON array, endpoint-record the first record, endpoint-stream one JSON record a
 * line, endpoint-bytes the first record's bytes (with its mimeType and filename), endpoint-redirect the first
 * record's url.
 */
object EndpointRoute extends LoggingHelper2 {
  val HttpEndpointType: ETLStepType = ETLStepType("result.HttpEndpoint")
  val RedirectEndpointType: ETLStepType = ETLStepType("result.RedirectEndpoint")

  final case class Settings(retainHeaders: Boolean, acceptLanguage: Boolean)

  /** The routes, each run as the user that `asUser` gives its handler. */
  def routes(asUser: (User => Handler) => Handler): List[GravityRoute] = List(
    GravityRoute.path("endpoint/*/*", asUser(endpoint(_, Set(HttpEndpointType))(all))),
    GravityRoute.path("endpoint-record/*/*", asUser(endpoint(_, Set(HttpEndpointType))(first))),
    GravityRoute.path("endpoint-stream/*/*", asUser(endpoint(_, Set(HttpEndpointType))(stream))),
    GravityRoute.path("endpoint-bytes/*/*", asUser(endpoint(_, Set(HttpEndpointType))(bytes))),
    GravityRoute.path("endpoint-redirect/*/*", asUser(endpoint(_, Set(HttpEndpointType, RedirectEndpointType))(redirect)))
  )

  def endpoint(user: User, markers: Set[ETLStepType])(reply: Observable[ETLRecord] => Task[GravityResponse]): Handler =
    // Path parts are URL-decoded, so endpoint/My%20Set/load gives List("My Set", "load"); any
    // other number of parts is a 400.
    request => request.unmatchedPath.parts.map(URLDecoder.decode(_, UTF_8)) match {
      case List(setName, chainName) =>
        // The set is found by name and read as this user; one not found gives a 404.
        ChainSetLoader.getRawChainSet(user, ChainSetName(setName)).flatMap {
          case None => NotFoundResponseT(s"No chain set $setName")
          case Some(chainSet) =>
            // The first enabled step whose type is a marker is chosen; a missing chain and a chain
            // without one give the same 404, so an unmarked chain cannot be run. A redirect
            // accepts either marker type.
            chainSet.chains.get(chainName).flatMap(_.steps.find(s => !s.disabled && markers(s.stepType))) match {
              case None => NotFoundResponseT(s"No endpoint $setName/$chainName")
              case Some(marker) =>
                val settings = settingsOf(marker)
                // A build error is logged and answered with a 500 carrying its message.
                job.ChainBuilder.buildChain(user, chainSet, chainName) match {
                  case Left(err) =>
                    log.warn(s"Endpoint $setName/$chainName: $err")
                    Task.now(GravityResponse.text(s"Can't build $chainName: ${err.msg}").copy(status = Status.InternalServerError))
                  case Right(flow) =>
                    // The built flow gets a stream of just the init record.
                    initRecord(request, settings).flatMap(init => reply(flow(Observable.now(init))))
                }
            }
        }
      case _ => BadRequestResponseT("Expected <chain set>/<chain>")
    }

  def settingsOf(step: ETLStep): Settings = {
    // A flag that is missing or not a boolean counts as false.
    def flag(name: String) = step.json.hcursor.downField(name).as[Boolean].getOrElse(false)
    Settings(flag("retainHeaders"), flag("acceptLanguage"))
  }

  def initRecord(request: GravityRequest, settings: Settings): Task[ETLRecord] = {
    val form = request.formItems.items.collect { case AttributeItem(n, v) => n -> BsonString(v) }
    // Query parameters come before form items and distinctBy keeps the first, so for ?a=1 with
    // form field a=2, a is "1".
    val params = (request.parameters.items.map(p => p.name -> BsonString(p.value)) ++ form).distinctBy(_._1)
    val base = Document("parameters" -> Document(params))
    val headers =
      if (settings.retainHeaders) Document("headers" -> Document(request.headers.items.map(h => h.name -> BsonString(h.value))))
      else Document()
    val language =
      if (settings.acceptLanguage) Document(request.headers.get("Accept-Language").map(l => "language" -> BsonString(l)).toList)
      else Document()
    val body = request.body match {
      case RequestBytes(data) =>
        DataBytes.toFullT(data).map { full =>
          // An empty body adds no field. Text that parses as a JSON object goes under body;
          // anything else, such as "[1,2]" or binary data, goes as raw bytes under bytes.
          if (full.bytes.isEmpty) Document()
          else scala.util.Try(org.bson.BsonDocument.parse(new String(full.bytes, UTF_8))).toOption
            .fold(Document("bytes" -> BsonBinary(full.bytes)))(d => Document("body" -> d))
        }
      case _ => Task.now(Document())
    }
    body.map(b => base ++ headers ++ language ++ b)
  }

  def all(records: Observable[ETLRecord]): Task[GravityResponse] =
    // An empty result gives "[]".
    records.map(BsonToJsonString(_)).toListL.map(l => GravityResponse.json(l.mkString("[", ",", "]")))

  def first(records: Observable[ETLRecord]): Task[GravityResponse] =
    // No record gives "{}".
    records.firstOptionL.map(d => GravityResponse.json(d.fold("{}")(BsonToJsonString(_))))

  def stream(records: Observable[ETLRecord]): Task[GravityResponse] =
    // Despite the ndjson type, all lines are collected first, so nothing is sent until the chain
    // completes.
    records.map(BsonToJsonString(_) + "\n").toListL.map { lines =>
      GravityResponse(headers = Headers(Header.ContentType("application/x-ndjson; charset=UTF-8")), body = DataBytes(lines.mkString))
    }

  def bytes(records: Observable[ETLRecord]): Task[GravityResponse] =
    // Without a first record or a binary bytes field in it, the reply is a 404; mimeType defaults
    // to application/octet-stream, and a filename adds an inline Content-Disposition.
    records.firstOptionL.map(_.flatMap(d => d.get[BsonBinary]("bytes").map(d -> _)) match {
      case Some((doc, bin)) =>
        val mime = doc.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/octet-stream")
        val disposition = doc.get[BsonString]("filename").map(f => ContentDisposition.inline(f.getValue)).toList
        GravityResponse(headers = Headers((Header.ContentType(mime) :: disposition)*), body = DataBytes(bin.getData))
      case None => NotFoundResponse("No bytes")
    })

  def redirect(records: Observable[ETLRecord]): Task[GravityResponse] =
    // The first record's url string becomes a temporary redirect; no record or no url gives a 404.
    records.firstOptionL.map(_.flatMap(_.get[BsonString]("url")) match {
      case Some(url) => TempRedirectResponse(url.getValue)
      case None      => NotFoundResponse("No url")
    })
}
