/*
 * Serves a user's documents from a DocManager over HTTP: GET lists all or fetches one by the id
 * segment, POST saves a JSON body, and the data-delete and data-undelete prefixes delete or
 * restore one by id. Every write route passes through canWrite, which checks the user's privileges
 * against writeGroup before the handler runs. Manager results are mapped into responses with
 * GravityResponse.json or toResponse.
 */
package ambience.codex

import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import ambience.gravity.GravityHelper._
import ambience.module.UserDB.User
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

class AuditedDocumentRoute(
  mgr:        DocManager,
  writeGroup: String
) {  self =>
  implicit lazy val scheduler: Scheduler = Scheduler.global

  def canWrite(user: User)(fn: User => Handler)(request: GravityRequest): Task[GravityResponse] =
    // The check runs before the wrapped handler is applied, so a user without writeGroup gets
    // ForbiddenResponseT and the manager is never called.
    if (user.privileges.contains(writeGroup)) fn(user)(request)
    else ForbiddenResponseT

  def route(user: User): GravityRoute = GravityRoute.all(GravitySystem.fromRoutes(routes(user)))

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET,  "data",   getData(user)),
    GravityRoute.path(GET,  "data/*", getDataRecord(user)),
    GravityRoute.path(POST, "data",   canWrite(user)(postData)),
    GravityRoute.pathPrefixOnly(POST, "data-delete", canWrite(user)(postDataDelete)),
    GravityRoute.pathPrefixOnly(POST, "data-undelete", canWrite(user)(postDataUndelete))
  )

  def getData(user: User)(request: GravityRequest): Task[GravityResponse] = self.all(user)

  def getDataRecord(user: User): Handler = seg1 {uuid => _ =>
    // An empty lookup becomes NotFoundResponse rather than a failed Task.
    mgr.get(user, uuid.value).map {
      case Some(json) => GravityResponse.json(json)
      case None => NotFoundResponse
    }
  }

  def postData(user: User)(request: GravityRequest): Task[GravityResponse] =
    // A body that does not parse as JSON returns a 400 "Invalid json" response, and no save is
    // attempted.
    jsonT(request).flatMap {
      case Some(json) => save(user, json)
      case None => BadRequestResponseT("Invalid json")
    }

  def postDataDelete(user: User): Handler = seg1 {uuid => _ => delete(user, uuid.value)}
  def postDataUndelete(user: User): Handler = seg1 {uuid => _ => undelete(user, uuid.value)}

  def all(user: User): Task[GravityResponse] = mgr.get(user).map(GravityResponse.json)

  def save(user: User, json: Json): Task[GravityResponse] =
    mgr.save(user, json).map(toResponse)

  def delete(user: User, hexId: String): Task[GravityResponse] =
    mgr.delete(user, hexId).map(toResponse)

  def undelete(user: User, hexId: String): Task[GravityResponse] =
    mgr.undelete(user, hexId).map(toResponse)
}
