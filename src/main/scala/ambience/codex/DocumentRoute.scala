/*
 * Builds the per-user Gravity routes for document data: GET data lists everything, POST data saves
 * a JSON body, and POST data-delete and data-undelete act on an id taken from the request path.
 * Each write route is wrapped in canWrite, which checks the user's privileges for the write group
 * before the handler runs. Handlers then call the manager and map its result to a response.
 */
package ambience.codex

import ambience.gravity.GravityHelper._
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

class DocumentRoute(mgr: DocumentManager, writeGroup: String) {

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  /**
   * Answers with the forbidden response, without calling fn, when the user's privileges lack
   * writeGroup.
   */
  def canWrite(user: User)(fn: User => Gravity.Handler)(request: GravityRequest): Task[GravityResponse] = {
    if (user.privileges.contains(writeGroup)) {
      fn(user)(request)
    } else {
      ForbiddenResponseT
    }
  }

  def route(user: User): GravityRoute = GravityRoute.all(GravitySystem.fromRoutes(routes(user)))

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET, "data", getData(user)),
    GravityRoute.path(POST, "data", canWrite(user)(postData)),
    GravityRoute.pathPrefixOnly(POST, "data-delete", canWrite(user)(postDataDelete)),
    GravityRoute.pathPrefixOnly(POST, "data-undelete", canWrite(user)(postDataUndelete))
  )

  def getData(user: User)(request: GravityRequest): Task[GravityResponse] = {
    all()
  }

  def postData(user: User)(request: GravityRequest): Task[GravityResponse] = {
    jsonT(request) flatMap {
      case Some(json) => save(json)
      // A body that does not parse as JSON gets a bad request reply instead of reaching the
      // manager.
      case None => BadRequestResponseT("Invalid json")
    }
  }

  def postDataDelete(user: User)(request: GravityRequest): Task[GravityResponse] = {
    seg1(request)(hexId => delete(hexId.value))
  }

  def postDataUndelete(user: User)(request: GravityRequest): Task[GravityResponse] = {
    seg1(request)(hexId => undelete(hexId.value))
  }

  def all(): Task[GravityResponse] = {
    mgr.get().map(GravityResponse.json)
  }

  def save(json: Json): Task[GravityResponse] = {
    mgr.save(json).map(toResponse)
  }

  def delete(hexId: String): Task[GravityResponse] = {
    mgr.delete(hexId).map(toResponse)
  }

  def undelete(hexId: String): Task[GravityResponse] = {
    mgr.undelete(hexId).map(toResponse)
  }

}
