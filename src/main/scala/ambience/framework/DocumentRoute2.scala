/*
 * Turns DocumentManager2 operations into Gravity routes for one user. GET data returns all
 * documents, POST data saves a JSON body, and POST data-delete or data-undelete passes an id from
 * the path to the manager's delete or undelete. Every POST goes through canWrite, which requires
 * writeGroup among the user's privileges and otherwise answers forbidden.
 */
package ambience.framework

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

class DocumentRoute2(mgr: DocumentManager2, writeGroup: String) {

  implicit val scheduler: Scheduler = Scheduler.global

  def route(user: User): GravityRoute = GravityRoute.all(GravitySystem.fromRoutes(routes(user)))

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET, "data", getData(user)),

    GravityRoute.path(POST, "data", canWrite(user)(postData)),

    GravityRoute.pathPrefixOnly(POST, "data-delete", canWrite(user)(postDataDelete)),

    GravityRoute.pathPrefixOnly(POST, "data-undelete", canWrite(user)(postDataUndelete)),
  )

  /**
   * Curried so that canWrite(user)(postData) is itself a request handler, and fn is only invoked
   * when the privilege check passes.
   */
  def canWrite(user: User)(fn: User => Handler)(request: GravityRequest): Task[GravityResponse] = {
    user.privileges.contains(writeGroup) match {
      case true  => fn(user)(request)
      case false => ForbiddenResponseT
    }
  }

  def getData(user: User)(request: GravityRequest): Task[GravityResponse] = all()

  def postData(user: User)(request: GravityRequest): Task[GravityResponse] =
    GravityHelper.jsonT(request).flatMap {
      case Some(json) => save(json)
      // When jsonT yields no JSON, this answers bad request without calling the manager.
      case None       => BadRequestResponseT("Invalid json")
    }

  /**
   * The id comes from GravityHelper.seg1 on the request and is passed to delete as its string
   * value.
   */
  def postDataDelete(user: User)(request: GravityRequest): Task[GravityResponse] = GravityHelper.seg1(request)(hexId => delete(hexId.value))

  def postDataUndelete(user: User)(request: GravityRequest): Task[GravityResponse] =GravityHelper.seg1(request)(hexId => undelete(hexId.value))

  def all(): Task[GravityResponse] = mgr.get.map(GravityResponse.json)

  def save(json: Json): Task[GravityResponse] = mgr.save(json).map(GravityHelper.toResponse)

  def delete(hexId: String): Task[GravityResponse] = mgr.delete(hexId).map(GravityHelper.toResponse)

  def undelete(hexId: String): Task[GravityResponse] = mgr.undelete(hexId).map(GravityHelper.toResponse)

}
