/*
 * Serves one user's JSON documents from a UUIDDocumentManager2 over HTTP: list, save, download by
 * id, delete and undelete. The POST routes go through canWrite, and the GET routes are open to any
 * user. Each handler reads its input, either a JSON body or the id passed to seg1, then calls the
 * manager and maps the result to a response.
 */
package ambience.framework

import ambience.gravity.GravityHelper.{jsonT, seg1, toResponse}
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

class UUIDDocumentRoute2(mgr: UUIDDocumentManager2, writeGroup: String) {

  /**
   * Monix needs an implicit Scheduler in scope to run the Tasks, and this class uses the global
   * one.
   */
  implicit lazy val scheduler: Scheduler = monix.execution.Scheduler.global

  //---- Data handling ----

  def canWrite(user: User)
              (fn: User => GravityRequest => Task[GravityResponse])
              (request: GravityRequest)
  : Task[GravityResponse] =
    // Without writeGroup in the user's privileges, fn is never applied, so the request is not
    // parsed and the manager is not called.
    if (user.privileges contains writeGroup) fn(user)(request) else ForbiddenResponseT

  def route(user: User): GravityRoute =
    // All five routes from routes(user) are folded into one route, so one call serves every path
    // for this user.
    GravityRoute.all(GravitySystem.fromRoutes(routes(user)))

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET , "data"         , getData         (user)),
    GravityRoute.path(POST, "data"         , canWrite(user)(postData(_))),

    GravityRoute.pathPrefixOnly(GET , "data-download" , getDataDownload (user)),

    GravityRoute.pathPrefixOnly(POST, "data-delete"   , canWrite(user)(postDataDelete(_))),
    GravityRoute.pathPrefixOnly(POST, "data-undelete" , canWrite(user)(postDataUndelete(_)))
  )

  def getData(user: User)(request: GravityRequest): Task[GravityResponse] = all(user)

  def postData(user: User)(request: GravityRequest): Task[GravityResponse] =
    // A body that is not valid JSON yields None and returns a 400 before save or the manager is
    // reached.
    jsonT(request) flatMap { case Some(json) => save(user, json); case None => BadRequestResponseT("Invalid json") }

  def getDataDownload(user: User)(request: GravityRequest): Task[GravityResponse] =
    seg1(request, uuid => mgr.download(user, uuid.value))

  def postDataDelete(user: User)(request: GravityRequest): Task[GravityResponse] =
    seg1(request, uuid => delete(user, uuid.value))

  def postDataUndelete(user: User)(request: GravityRequest): Task[GravityResponse] =
    seg1(request, uuid => undelete(user, uuid.value))

  //--- Data access handlers ----

  def all(user: User): Task[GravityResponse] =
    mgr.get(user) map GravityResponse.json

  def save(user: User, json: Json): Task[GravityResponse] =
    // Right carries the saved JSON back to the client. A Left message is turned into a response by
    // toResponse.
    mgr.save(user, json) map {
      case Right(json) => GravityResponse.json(json)
      case Left (msg ) => toResponse(msg)
    }

  def delete(user: User, uuid: String): Task[GravityResponse] =
    mgr.delete(user, uuid) map toResponse

  def undelete(user: User, uuid: String): Task[GravityResponse] =
    mgr.undelete(user, uuid) map toResponse
}
