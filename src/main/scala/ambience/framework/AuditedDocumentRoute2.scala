package ambience
package framework

import gravity.GravityHelper._
import module.UserDB.User

import cats.implicits._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

/**
 * A non-type safe implementation of a Gravity REST endpoint for CRUD data. Writes require the
 * write privilege; data access goes through the audited document manager.
 *
 * @constructor Initialises a new instance of the [[AuditedDocumentRoute2]] class.
 * @param [[mgr]] The data access layer implementation.
 * @param [[writeGroup]] Users holding this privilege can update data.
 */
class AuditedDocumentRoute2(
  mgr: AuditedDocumentManager2,
  writeGroup: String
) {
  implicit lazy val scheduler: Scheduler = Scheduler.global

  /**
   * The privilege is checked before fn runs, so a user without writeGroup gets a Forbidden
   * response and the request is never read.
   */
  def canWrite(user: User)(fn: User => Handler)(request: GravityRequest): Task[GravityResponse] =
    if (user.privileges.contains(writeGroup)) fn(user)(request) else ForbiddenResponseT

  /** The Gravity route. */
  def route(user: User) = GravityRoute.all(GravitySystem.fromRoutes(routes(user)))

  /**
   * Reads are open to any user; only the three POST routes are gated by canWrite. The delete
   * routes match by prefix so the id can follow in the path.
   */
  def routes(user: User) = List(
    GravityRoute.path(GET, "data", getData(user)),
    GravityRoute.path(POST, "data", canWrite(user)(postData)),
    GravityRoute.pathPrefixOnly(POST, "data-delete", canWrite(user)(postDataDelete)),
    GravityRoute.pathPrefixOnly(POST, "data-undelete", canWrite(user)(postDataUndelete))
  )

  def getData(user: User)(request: GravityRequest) = all()

  /**
   * A body that does not parse as JSON yields 400 and nothing is saved.
   */
  def postData(user: User)(request: GravityRequest) =
    jsonT(request).flatMap {
      case Some(json) => save(user, json)
      case None       => BadRequestResponseT("Invalid json")
    }

  def postDataDelete(user: User)(request: GravityRequest) = seg1(request, hexId => delete(user, hexId.value))

  def postDataUndelete(user: User)(request: GravityRequest) = seg1(request, hexId => undelete(user, hexId.value))

  def all() = mgr.get().map(GravityResponse.json(_))

  def save(user: User, json: Json) = mgr.save(user, json).map(toResponse(_))

  def delete(user: User, hexId: String) = mgr.delete(user, hexId).map(toResponse(_))

  def undelete(user: User, hexId: String) = mgr.undelete(user, hexId).map(toResponse(_))
}
