/*
 * Turns a JSON request body into a data-set generation call: the string field "ds" becomes the
 * Path, string fields become parameters, and GenerateHelper.run does the work with the path's
 * name.
 */
package ambience.dsengine

import ambience.gravity.GravityHelper.withJsonBody
import ambience.module.UserDB.User
import com.alvator.arch.{LoggingHelper2, Path}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task

object GenerateDS extends LoggingHelper2 {

  def route(user: User): Handler =
    withJsonBody(json => _ => GenerateDS(user, json))

  def apply(user: User, path: Path, params: Map[String, String]): Task[GravityResponse] =
    GenerateHelper.run(user, path.name, path, params)

  // Expects a "ds" path in the JSON body; other string fields become parameters
  def apply(user: User, json: Json): Task[GravityResponse] = {
    // A missing "ds" and a non-string "ds" both yield None and a bad-request response.
    json.hcursor.downField("ds").focus.flatMap(_.asString) match {
      case Some(ds) => GenerateDS(user, Path(ds), buildParamsFromJson(json))
      case None => BadRequestResponseT("Missing ds path")
    }
  }

  /**
   * Only top-level string fields are kept, "ds" included: {"ds":"a","n":"1","k":2} gives Map(ds ->
   * a, n -> 1). A non-object body gives an empty map.
   */
  def buildParamsFromJson(json: Json): Map[String, String] = {
    val items = json.asObject.map(_.toList).getOrElse(Nil)
    (items.flatMap{case (k, v) => v.asString.map(k -> _)}).toMap
  }

}
