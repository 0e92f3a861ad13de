/*
 * Exposes one SharedManager collection as HTTP routes for a single user. Each handler reads any
 * path segment (via seg1) and JSON body (via withJsonBody), builds a manager command and runs it
 * as a Task. It then turns the Either result into a response: a Left LogMessage is logged and
 * becomes a bad-request reply. A Right becomes JSON, a plain OK, or a JSON file attachment.
 */
package ambience
package framework

import cats.implicits._
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity.{BadRequestResponse, OkResponse}
import com.alvator.gravity.GravityResponse.ContentDisposition

import scala.util.chaining._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity.{GET, POST}
import module.UserDB, UserDB.User
import gravity.GravityHelper._
import SharedManager._

class SharedRoute(val manager: SharedManager) extends LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * The collection name goes into the category so log entries from different SharedRoute instances
   * can be told apart.
   */
  override protected def logCategory(): String = s"SharedRoute-${manager.collectionName}"

  def route(user: User) = GravityRoute all GravitySystem.fromRoutes(routes(user))

  /**
   * Each "*" path goes to a handler built with seg1, which passes the captured segment's value on
   * as the id.
   */
  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET, "all")(getAll(user)),
    GravityRoute.path(GET, "data/*")(getData(user)),
    GravityRoute.path(POST, "add")(postAdd(user)),
    GravityRoute.path(POST, "update/*")(postUpdate(user)),
    GravityRoute.path(POST, "delete/*")(postDelete(user)),
    GravityRoute.path(GET, "download/*")(getDownload(user)),
  )

  /**
   * The Right list from GetAll is wrapped into one JSON array before it is turned into a response.
   */
  def getAll(user: User)(request: GravityRequest): Task[GravityResponse] =
    manager(GetAll(user))
      .map(_.map(Json.fromValues(_)))
      .map(toResponse)

  def getData(user: User) = seg1(id => (_: GravityRequest) =>
    manager(Get(user, id.value)).map(toResponse))

  def postAdd(user: User) = withJsonBody(json => (_: GravityRequest) =>
    manager(Add(user, json)).map(toOkResponse))

  /**
   * The path segment names the existing entry; the body is its replacement.
   */
  def postUpdate(user: User) = seg1(oldId => withJsonBody(newJson => (_: GravityRequest) =>
    manager(Update(user, oldId.value, newJson)).map(toOkResponse)))

  def postDelete(user: User) = seg1(id => (_: GravityRequest) =>
    manager(Delete(user, id.value)).map(toOkResponse))

  /**
   * Not listed in routes, so the JSON and overwrite flag come in as plain arguments, not from a
   * request.
   */
  def upload(user: User, json: Json, overwrite: Boolean) =
    manager(Upload(user, json, overwrite)).map(toOkResponse)

  /**
   * Runs the same Get as getData; only the response shape differs.
   */
  def getDownload(user: User) = seg1(id => (_: GravityRequest) =>
    manager(Get(user, id.value)).map(toDownloadResponse))

  def toResponse(e: Either[LogMessage, Json]): GravityResponse =
    e.bimap(toResponse, GravityResponse.json).merge

  def toDownloadResponse(e: Either[LogMessage, Json]): GravityResponse =
    e.bimap(toResponse, toDownloadResponse).merge

  /**
   * The attachment name is the JSON's id plus the manager's extension, so id abc with extension .x
   * gives abc.x.
   */
  def toDownloadResponse(json: Json): GravityResponse = {
    val filename = SharedManager.getJsonId(json) + manager.extension
    val disposition = ContentDisposition.attachment(filename)
    GravityResponse.json(json) withHeader disposition
  }

  def toOkResponse(e: Either[LogMessage, Unit]): GravityResponse =
    e.bimap(toResponse, _ => OkResponse()).merge

  /**
   * Logging happens first; pipe discards its result and returns a bad request that carries the
   * message text.
   */
  def toResponse(msg: LogMessage): GravityResponse =
    log(msg) pipe (_ => BadRequestResponse(msg.msg))
}
