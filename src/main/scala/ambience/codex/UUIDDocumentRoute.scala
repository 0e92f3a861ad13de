/*
 * Serves a user's documents from UUIDDocumentManager over HTTP: listing all of them, fetching or
 * downloading one by a UUID path segment, saving posted JSON, and deleting or undeleting by UUID.
 * Every route is built per user, and the three POST routes are wrapped in canWrite so the
 * writeGroup check runs before their handler. Manager results become responses here: an Option
 * turns into JSON or not found, and an Either or status message goes through toResponse.
 */
package ambience.codex

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse.json
import com.alvator.gravity.{
  GravityRequest,
  GravityResponse,
  GravityRoute,
  GravitySystem
}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

class UUIDDocumentRoute(mgr: UUIDDocumentManager, writeGroup: String) {
  import GravityRoute.{path, pathPrefixOnly}
  import GravitySystem.fromRoutes
  import GravityHelper.{jsonT, seg1, toResponse}

  /**
   * The global Monix scheduler, supplied implicitly to code in this class.
   */
  implicit lazy val scheduler: Scheduler = Scheduler.global

  // Only users holding the write privilege get past to the handler
  def canWrite(user: User)(fn: User => Handler)(request: GravityRequest): Task[GravityResponse] =
    if (user.privileges contains writeGroup) fn(user)(request)
    else ForbiddenResponseT

  def route(user: User): GravityRoute =
    // Folds the per-user route list into one route via fromRoutes.
    GravityRoute.all(fromRoutes(routes(user)))

  def routes(user: User): List[GravityRoute] =
    List(
      path(GET, "data", getData(user)),
      path(GET, "data/*", getDataRecord(user)),
      path(POST, "data", canWrite(user)(postData)),
      pathPrefixOnly(GET, "data-download", getDataDownload(user)),
      pathPrefixOnly(POST, "data-delete", canWrite(user)(postDataDelete)),
      pathPrefixOnly(POST, "data-undelete", canWrite(user)(postDataUndelete))
    )

  def getData(user: User)(request: GravityRequest): Task[GravityResponse] = all(user)

  def getDataRecord(user: User): Handler = seg1 { uuid => _ =>
    // A None from the manager, meaning no record for this user and UUID, yields NotFoundResponse.
    mgr.get(user, uuid.value) map {
      case Some(json) => GravityResponse.json(json)
      case _          => NotFoundResponse
    }
  }

  def postData(user: User)(request: GravityRequest): Task[GravityResponse] =
    // Any outcome other than Some, such as a body that is not valid JSON, answers with a bad
    // request "Invalid json" without calling the manager.
    jsonT(request) flatMap {
      case Some(json) => save(user, json)
      case _          => BadRequestResponseT("Invalid json")
    }

  def getDataDownload(user: User): Handler = seg1 { uuid => _ =>
    mgr.download(user, uuid.value)
  }

  def postDataDelete(user: User): Handler = seg1 { uuid => _ =>
    delete(user, uuid.value)
  }

  def postDataUndelete(user: User): Handler = seg1 { uuid => _ =>
    undelete(user, uuid.value)
  }

  def all(user: User): Task[GravityResponse] =
    mgr.get(user) map json

  def save(user: User, json: Json): Task[GravityResponse] =
    // Right carries the JSON returned by the manager, which is sent back; Left carries a message
    // that toResponse turns into the reply.
    mgr.save(user, json) map {
      case Right(json) => GravityResponse.json(json)
      case Left(msg)   => toResponse(msg)
    }

  def delete(user: User, uuid: String): Task[GravityResponse] =
    // Whatever the manager returns for the delete is passed straight to toResponse; undelete below
    // works the same way.
    mgr.delete(user, uuid) map toResponse

  def undelete(user: User, uuid: String): Task[GravityResponse] =
    mgr.undelete(user, uuid) map toResponse

}
