/*
 * Answers a user's repository queries over HTTP, with route binding four path names to handlers
 * that share the same User. Three handlers read the "path" request parameter, look it up through
 * helpers that return Monix Tasks, and map the result into a response. When that parameter is
 * absent they return a bad-request response instead.
 */
package ambience
package repository

import io.circe._
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import com.alvator.gravity._
import Gravity._
import com.alvator.arch._
import module.UserDB.User
import actions._

class UI(module: RepositoryModule) extends AnyRef with LoggingHelper2 {
  implicit val scheduler: monix.execution.Scheduler = monix.execution.Scheduler.global

  def route(user: User) =
    GravitySystem.fromRoutes(
      List(
        GravityRoute.path("writable-folders", writableFolders(user)),
        GravityRoute.path("acl", acl(user)),
        GravityRoute.path("user-acl", userAcl(user)),
        GravityRoute.path("delete-warning", deleteWarning(user))
      )
    )

  def writableFolders(user: User)(request: GravityRequest) =
    response(
      ActionHelper.writableFolders(user) map { paths =>
        // Each folder path is turned into a JSON string with toString, giving a JSON array.
        Json.fromValues(paths map (path => Json.fromString(path.toString)))
      }
    )

  def acl(user: User)(request: GravityRequest) =
    request.parameter("path") map { path =>
      response(
        for {
          acl <- ActionHelper.getACL(Path(path))
        } yield acl.asJson
      )
    } getOrElse BadRequestResponseT("Missing parameter `path`")

  def userAcl(user: User)(request: GravityRequest) =
    request.parameter("path") map { path =>
      response(ActionHelper.getUserACL(user, Path(path)))
    } getOrElse BadRequestResponseT("Missing parameter `path`")

  def deleteWarning(user: User)(request: GravityRequest) =
    request.parameter("path") map { path =>
      // The warning is sent as plain text, so it skips response, which only wraps JSON.
      DeleteFolder.getDeleteWarning(Path(path)) map (s => GravityResponse.text(s))
    } getOrElse BadRequestResponseT("Missing parameter `path`")

  /**
   * Only maps the Task lazily; nothing is computed until the Task runs.
   */
  def response(tJson: Task[Json]) = tJson map (j => GravityResponse.json(j))
}
