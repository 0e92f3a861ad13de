/*
 * Serves DocX rendering over HTTP: routes under a "v1" prefix take a JSON body or form fields
 * naming a "docx" path, flatten every field into a string map, and pass both to
 * RenderHelper.queue. The file is first read through the Repository, and a failed read stops the
 * request before it is queued. Any Exception from reading or queuing becomes a 400 with a fixed
 * message. Portal rendering goes through RenderToPortal instead and maps its Either result to 200
 * or 400.
 */
package ambience.docxengine

import ambience.api.Repository
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.coredata.JsonToString
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.opc.ZipReader.FileFormatException
import io.circe.Json
import monix.eval.Task

object RenderDocX extends LoggingHelper2 {

  /**
   * Passed through unchanged to RenderHelper.queue. render sets only api, renderToStore and
   * renderForm set both flags, and route sets neither.
   */
  final case class RenderMode(api: Boolean, webstore: Boolean)

  def apiRoute(user: User): Handler =
    GravitySystem.fromRoutes(
      List(
        GravityRoute.pathPrefix("v1", v1Routes(user))
      )
    )

  def v1Routes(user: User): Handler =
    GravitySystem.fromRoutes(
      List(
        GravityRoute.pathOnly(POST, "render", render(user)),
        GravityRoute.pathOnly(POST, "render-to-store", renderToStore(user)),
        GravityRoute.pathOnly(POST, "render-to-portal", renderToPortal(user)),
        GravityRoute.pathOnly(POST, "render-form", renderForm(user)),
      )
    )

  def render(user: User): Handler =
    GravityHelper.withJsonBody(json => { _ =>
      apply(user, json, RenderMode(api = true, webstore = false))
    })

  def renderToStore(user: User): Handler =
    GravityHelper.withJsonBody(json => { _ =>
      apply(user, json, RenderMode(api = true, webstore = true))
    })

  def renderToPortal(user: User): Handler =
    GravityHelper.withJsonBody(json => { _ =>
      // A Left is logged here, and the client gets a bare 400 with no error text.
      RenderToPortal(user, json).map {
        case Right(_) =>
          OkResponse()
        case Left(err) =>
          log(err)
          BadRequestResponse()
      }
    })

  /**
   * Every attribute item goes into the map, including "docx" itself, and a repeated name keeps its
   * last value. A missing "docx" returns 400 before the repository is touched.
   */
  def renderForm(user: User): Handler = request => {
    request.formParameter("docx") match {
      case Some(docx) =>
        val allParams = request.formItems.items.collect {
          case AttributeItem(name, value) =>
            name -> value
        }.toMap
        apply(user, Path(docx), allParams, RenderMode(api = true, webstore = true))
      case None =>
        BadRequestResponseT("Missing parameter 'docx'")
    }
  }

  /**
   * Same flow as render but with api off; it is not registered in v1Routes.
   */
  def route(user: User): Handler =
    GravityHelper.withJsonBody(json => { _ =>
      apply(user, json, RenderMode(api = false, webstore = false))
    })

  def apply(
    user: User,
    path: Path,
    params: Map[String, String],
    renderMode: RenderMode
  ): Task[GravityResponse] = {
    val repository = Elixir.get[Repository]
    val ret = for {
      bs       <- repository.readFileT(user, path)
      response <- RenderHelper.queue(user, path, params, renderMode)
    } yield response
    ret
      .onErrorRecover {
        // Format errors are logged without a stack trace and other Exceptions with one; Throwables
        // that are not Exceptions are not recovered.
        case exc: FileFormatException =>
          log.error(s"Error from ${user.name} rendering $path: $exc")
          BadRequestResponse("Error rendering DocX")
        case exc: Exception =>
          log.error(s"Error from ${user.name} rendering $path: $exc", exc)
          BadRequestResponse("Error rendering DocX")
      }
  }

  def apply(user: User, json: Json, renderMode: RenderMode): Task[GravityResponse] = {
    // "docx" must be a JSON string, so a number or a missing field gives 400.
    json.hcursor.downField("docx").focus.flatMap(_.asString) match {
      case Some(docx) =>
        val allParams = buildParamsFromJson(json)
        apply(user, Path(docx), allParams, renderMode)
      case None =>
        BadRequestResponseT("Missing docx path")
    }
  }

  /**
   * A non-object body yields an empty map, and fields that convert to None are dropped. For
   * example, {"docx":"a.docx","n":2,"x":null} gives docx -> a.docx and n -> 2.
   */
  def buildParamsFromJson(json: Json): Map[String, String] = {
    val items = json.asObject.map(_.toList).getOrElse(List.empty)
    items.flatMap {
      case (k, v) => jsonToString(v).map(k -> _)
    }.toMap
  }

  def jsonToString(json: Json): Option[String] =
    // Fold handlers run in order: null, boolean, number, string, array, object. Null and arrays
    // are dropped.
    json.fold[Option[String]](None,
                              jsonBoolean => Some(jsonBoolean.toString),
                              jsonNumber => Some(numberToString(jsonNumber)),
                              jsonString => Some(jsonString),
                              _ => None, { obj =>
                                if (obj.contains("$date")) {
                                  JsonToString.extractRelaxedTimestamp(obj).orElse(JsonToString.extractCanonicalTimestamp(obj))
                                } else if (obj.contains("$numberInt")) {
                                  JsonToString.extractNumberInt(obj)
                                } else if (obj.contains("$numberLong")) {
                                  JsonToString.extractNumberLong(obj)
                                } else if (obj.contains("$numberDouble")) {
                                  JsonToString.extractNumberDouble(obj)
                                } else if (obj.contains("$numberDecimal")) {
                                  JsonToString.extractNumberDecimal(obj)
                                } else {
                                  // An object with none of the recognised keys is kept only if
                                  // "$oid" holds a string.
                                  obj("$oid") match {
                                    case Some(v) => v.asString // Mongo ID
                                    case _       => None
                                  }
                                }
                              }
    )

  /**
   * Whole numbers within Int range print without a decimal point, for example 3 gives "3".
   * Anything else goes through Double, so 2.5 gives "2.5" and 5000000000 gives "5.0E9".
   */
  def numberToString(jsonNumber: io.circe.JsonNumber): String =
    jsonNumber.toInt
      .map(_.toString)
      .getOrElse(jsonNumber.toDouble.toString)
}
