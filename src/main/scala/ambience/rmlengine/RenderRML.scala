/*
 * Serves the HTTP endpoints under a "v1" prefix that render an rml path for a user, either
 * directly or as queued reports. The JSON and form handlers find the "rml" value, flatten the
 * request into a string map of params and a separate renderDetails map, and pass both to
 * RenderHelper.run on the RMLEngineModule.io scheduler. The queue, cancel and get-report routes go
 * through AsyncReports, keyed by a QId.
 */
package ambience
package rmlengine

import com.alvator.coredata.JsonToString._

import com.alvator.arch._
import com.alvator.arch.job._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import io.circe.Json
import monix.eval._
import com.alvator.gravity.Gravity.Header.ContentType
import com.alvator.gravity.GravityResponse.ContentDisposition
import io.circe.JsonNumber

import ambience.gravity.GravityHelper._
import ambience.job.JobHelper._
import ambience.module.UserDB.User
import ambience.queue.QId

object RenderRML extends LoggingHelper2 {

  final case class RenderMode(api: Boolean, webstore: Boolean)

  def apiRoute(user: User): Handler =
    GravitySystem.fromRoutes(List(
      GravityRoute.pathPrefix(
        "v1", v1Routes(user))))

  def v1Routes(user: User): Handler =
    GravitySystem.fromRoutes(List(
      GravityRoute.pathOnly(POST, "render", render(user)),
      GravityRoute.pathOnly(POST, "render-to-store", renderToStore(user)),
      GravityRoute.pathOnly(POST, "render-to-portal", renderToPortal(user)),
      GravityRoute.pathOnly(POST, "render-form", renderForm(user)),
      GravityRoute.pathOnly(POST, "queue-report", queueReport(user)),
      GravityRoute.pathOnly(POST, "cancel-report/*", cancelReport(user)),
      GravityRoute.path("get-report/*", getReport(user))
    ))

  def queueReport(user: User): Handler =
    // A body that RenderToPortal.buildRequest rejects gives a 400 carrying its message; an
    // accepted one answers with the queued id as {"id": ...}.
    withJsonBody { json => _ =>
      RenderToPortal.buildRequest(json) match {
        case Left(msg) =>
          BadRequestResponseT(msg.msg)

        case Right(request) =>
          AsyncReports.renderAsync(user, request).map { qid =>
            GravityResponse.json(Json.obj("id" -> Json.fromString(qid.value)))
          }
      }
    }

  def cancelReport(user: User): Handler =
    seg1 { id => _ =>
      // Replies 200 only after the cancel task completes; a failure in that task propagates
      // instead.
      AsyncReports.cancel(user, QId(id.value)).as(OkResponse())
    }

  def getReport(user: User): Handler =
    seg1 { id => _ => {
      AsyncReports.getResult(user, QId(id.value)).map {
        case Right(result) =>
          // A finished result is sent as an attachment whose content type and filename come from
          // its metadata, with headers built from its stored job log. A Left already holds the
          // error response and is returned unchanged.
          val jobLog = JobLogStorage.load(result.metadata.jobLog)
          val mediaType = ContentType(result.metadata.mimeType.value)
          val cd = ContentDisposition.attachment(result.metadata.filename)
          val headers = new Headers(cd :: mediaType :: jobHeaders(jobLog))

          GravityResponse(headers = headers, body = result.bytes)

        case Left(errorResponse) =>
          errorResponse
      }
    }
    }

  def render(user: User): Handler = withJsonBody { json => _ =>
    apply(user, json, RenderMode(api = true, webstore = false))
  }

  def renderToStore(user: User): Handler = withJsonBody { json => _ =>
    apply(user, json, RenderMode(api = true, webstore = true))
  }

  def renderToPortal(user: User): Handler = withJsonBody { json => _ =>
    // The error is logged, but the client receives a bare 400 with no message.
    RenderToPortal(user, json).map {
      case Right(_) =>
        OkResponse()
      case Left(err) =>
        log(err)
        BadRequestResponse()
    }
  }

  def renderForm(user: User): Handler = request =>
    request.formParameter("rml") match {
      case Some(rml) =>
        // Only AttributeItem entries become params; if a name repeats, toMap keeps the last value.
        val allParams = request.formItems.items.collect {
          case a: AttributeItem => a.name -> a.value
        }.toMap

        // The "rml" field also stays in params, because partitionParams removes only
        // renderDetails.* keys.
        val (params, renderDetails) = partitionParams(allParams)

        apply(user, Path(rml), params, renderDetails, RenderMode(api = true, webstore = true))

      case None =>
        BadRequestResponseT("Missing parameter 'rml'")
    }

  /**
   * Keys with the "renderDetails." prefix move to the second map with the prefix stripped, so
   * "renderDetails.format" -> "pdf" becomes "format" -> "pdf"; every other key stays in the first
   * map.
   */
  def partitionParams(params: Map[String, String]): (Map[String, String], Map[String, String]) = {
    val (rds, others) = params.partition {
      case (k, _) => k.startsWith("renderDetails.")
    }

    (others, rds.map { case (k, v) => k.stripPrefix("renderDetails.") -> v })
  }

  def apply(user: User, path: Path, params: Map[String, String], renderDetails: Map[String, String], renderMode: RenderMode): Task[GravityResponse] = {
    // The render runs on the io scheduler, not on the caller's thread.
    RenderHelper.run(user, path.name, path, params, renderDetails, renderMode).executeOn(RMLEngineModule.io)
  }

  def apply(user: User, json: Json, renderMode: RenderMode): Task[GravityResponse] =
    // A missing "rml" or a non-string value gives a 400.
    json.hcursor.downField("rml").focus.flatMap(_.asString) match {
      case Some(rml) =>
        apply(user, Path(rml),
          buildParamsFromJson(json),
          buildRenderDetailsFromJson(json),
          renderMode)
      case _ =>
        BadRequestResponseT("Missing rml path")
    }

  def buildParamsFromJson(json: Json): Map[String, String] = {
    // Top-level fields whose values jsonToString maps to None are dropped, so the "renderDetails"
    // object is left out unless it holds one of the recognised $ keys. A non-object body yields an
    // empty map.
    val items = json.asObject.map(_.toList).getOrElse(Nil)

    items.flatMap {
      case (k, v) =>
        jsonToString(v).map(k -> _)
    }.toMap
  }

  def buildRenderDetailsFromJson(json: Json): Map[String, String] =
    json.hcursor.downField("renderDetails").focus.flatMap(_.asObject) match {
      case Some(rd) =>
        buildParamsFromJson(Json.fromJsonObject(rd))
      case None =>
        Map.empty
    }

  /**
   * Nulls and arrays give None, while booleans, numbers and strings become text. Objects are read
   * as $-keyed wrappers, checked in a fixed order: $date (relaxed form, then canonical),
   * $numberInt, $numberLong, $numberDouble, $numberDecimal, and lastly a string $oid. Any other
   * object gives None.
   */
  def jsonToString(json: Json): Option[String] =
    json.fold(
      None,
      b => Some(b.toString),
      n => Some(numberToString(n)),
      s => Some(s),
      _ => None,
      j => {
      j.contains("$date") match {
        case true => extractRelaxedTimestamp(j) orElse extractCanonicalTimestamp(j)
        case false => j.contains("$numberInt") match {
          case true => extractNumberInt(j)
          case false => j.contains("$numberLong") match {
            case true => extractNumberLong(j)
            case false => j.contains("$numberDouble") match {
              case true => extractNumberDouble(j)
              case false => j.contains("$numberDecimal") match {
                case true => extractNumberDecimal(j)
                case false => j("$oid").flatMap(_.asString)
              }
            }
          }
        }
      }
    }
    )
  /**
   * A value that fits Int prints as an integer, so 3 gives "3". Anything else goes through Double,
   * so 3.5 gives "3.5" and 3000000000 gives "3.0E9".
   */
  def numberToString(jsonNumber: JsonNumber): String = {
    jsonNumber.toInt.map(_.toString).getOrElse(jsonNumber.toDouble.toString)
  }

}
