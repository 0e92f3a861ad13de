/*
 * Provides diagnostic HTTP endpoints that reflect requests back to the caller: a given status
 * code, the raw request body, a text summary of submitted form items, or a response built from
 * posted JSON. The route is built only when the config flag is on. Each handler reads the
 * GravityRequest and returns a Task of GravityResponse. The form and test handlers use
 * GravityHelper to read upload bytes or parse the JSON body.
 */
package ambience
package module

import java.security._
import java.util.Base64

import scala.concurrent.duration.{FiniteDuration, SECONDS}
import scala.util.{Failure, Success, Try}

import io.circe.generic.auto._
import io.circe.syntax._
import com.typesafe.config.Config
import monix.eval.Task
import monix.reactive.Observable

import com.alvator.arch.{DataBytes, Elixir}
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.arch.LoggingHelper2

import ambience.gravity.GravityHelper

object Mirror extends LoggingHelper2 {

    /**
     * Lazy, so the config is fetched on first use, not when the object is initialised.
     */
    lazy val config: Config = Elixir.get[Config]

    /**
     * First read when route is evaluated, because route logs it.
     */
    lazy val enabled: Boolean = config.getBoolean("ambience.web.mirror-enabled")

    /**
     * The defaults fill any field the posted JSON leaves out, through the deepMerge in
     * testHandler.
     */
    final case class TestStructure(
            status:         Int               = 200,
            headers:        List[Header]      = Nil,
            sleepSecs:      Int               = 0,
            body:           String            = "",
            base64:         Boolean           = false
    )

    final case class Header(name: String, value: String)

    /**
     * JSON of an all-default instance, with field names from circe's automatic derivation; it is
     * the base that posted JSON is merged onto.
     */
    val TestStructureJson = TestStructure().asJson

    // =============================================================================================================
    // === Public Methods
    // =============================================================================================================

    lazy val route: Handler = {
        log.info(s"Mirror enabled: $enabled")
        // When disabled, requests through this route get NotFoundHandler and none of the handlers
        // run.
        if (!enabled)
            NotFoundHandler
        else GravitySystem fromRoutes List (
            GravityRoute path     ("status", r => statusHandler(r)            ),
            GravityRoute pathOnly (POST, "body", r => bodyHandler(r)          ),
            GravityRoute pathOnly (POST, "form", r => formHandler(r)          ),
            GravityRoute pathOnly (POST, "test", r => testHandler(r)          )
        )
    }

    // =============================================================================================================

    /* Respond with the specified status code. */
    def statusHandler(request: GravityRequest): Task[GravityResponse] = Task {
        // A missing or non-numeric code, such as "abc", gives BadRequest; "404" gives a bare
        // response with Status(404).
        request.parameters get ("code") flatMap (_.toIntOption) match {
            case Some(code) =>
                log.info(s"Mirror status with code $code")
                GravityResponse(Status(code))

            case None =>
                BadRequestResponse
        }
    }

    // =============================================================================================================

    /* Respond with the entire request body */
    def bodyHandler(request: GravityRequest): Task[GravityResponse] = {
        log.info(s"Mirror body")
        // Echoed bytes are labelled octet-stream unless the caller names a type in the contentType
        // parameter.
        val contentType = request.parameter("contentType") getOrElse ("application/octet-stream")
        val headers     = Headers(Gravity.Header.ContentType(contentType))

        request.body match {
            case RequestBytes(bytes) =>
                Task now GravityResponse(headers = headers, body = bytes)

            case FormItems(fis)      =>
                // The body is returned unchanged only when it arrived as raw bytes; form
                // submissions are refused.
                BadRequestResponseT("Got FormItems, expected Body")
        }
    }

    // =============================================================================================================

    /* Respond with text representation of form data */
    def formHandler(request: GravityRequest): Task[GravityResponse] = {
        log.info(s"Mirror form")
        request.body match {
            case RequestBytes(data)  =>
                BadRequestResponseT("Got RequestBytes, expected FormItems")

            case FormItems(fis)      =>
                // mapEval handles items one after another in submission order, giving one line per
                // item; an empty form gives an empty text body.
                Observable.fromIterable(fis)
                    .mapEval(formString)
                    .toListL
                    .map(_ mkString "\n")
                    .map(GravityResponse.text)
        }
    }

    // =============================================================================================================

    def formString(fi: FormItem): Task[String] = fi match {
        case AttributeItem(name, value) =>
            Task now s"FormItem name=$name value=$value"

        case FileUploadItem(name, filename, length, data, optContentType) =>
            // A new digest per upload, because MessageDigest accumulates state across update
            // calls.
            val md = MessageDigest.getInstance("SHA-256")
            GravityHelper.bytesT(data) map { bytes =>
                md update bytes 
                val raw    = md.digest
                // The SHA-256 digest is shown Base64-encoded, not as hex.
                val sha256 = new String(org.apache.commons.codec.binary.Base64.encodeBase64(raw),
                                        com.alvator.arch.Crypt.ASCII_ENCODING).trim
                s"FileUpload name=$name filename=$filename length=$length sha256=$sha256 optContentType=$optContentType"
            }
    }

    // =============================================================================================================

    /* Respond as described by the posted TestStructure json, merged over the defaults */
    def testHandler(request: GravityRequest): Task[GravityResponse] = {
        log.info("Mirror test")
        GravityHelper.jsonT(request) flatMap {
            case Some(json) =>
                // Posted fields override the defaults; for example {"status":503} gives status
                // 503, no headers, an empty body and no delay.
                val merged = TestStructureJson.deepMerge(json)
                merged.as[TestStructure] match {
                    case Right(ts) =>
                        // The try only covers exceptions thrown while the response is being built;
                        // each one becomes a 400 with the exception text.
                        try {
                            val headers  = Headers(ts.headers map (h => Gravity.Header(h.name, h.value)): _*)
                            val body     = if (ts.base64) DataBytes(decodeBase64(ts.body)) else DataBytes(ts.body)
                            val response = GravityResponse(Status(ts.status), headers, body)

                            // A zero or negative sleepSecs answers at once; sleepSecs 2 delays the
                            // response by two seconds.
                            if (ts.sleepSecs <= 0) Task now response
                            else Task(response) delayExecution FiniteDuration(ts.sleepSecs, SECONDS)
                        }
                        catch {
                            case ex: Throwable =>
                                log.error(s"testHandler error: $ex", ex)
                                BadRequestResponseT(s"Test error: $ex")
                        }

                    case Left(err) =>
                        // Reached when a merged field has the wrong type, such as status sent as a
                        // string.
                        BadRequestResponseT(s"Can't parse json as TestStructure: $err")
                }
            case None       =>
                BadRequestResponseT("Json body expected")
        }
    }

    // =============================================================================================================

    def decodeBase64(str: String): Array[Byte] = Try(Base64.getDecoder decode str) match {
        case Failure(_) =>
            log.error(s"Bad base64 input to testHandler")
            new Array[Byte](0)

        case Success(value) =>
            value
    }
}
