/*
 * Exposes the repository's v1 HTTP endpoints for one user, sending each request to an action and
 * turning its Task result into a GravityResponse. Handlers read the path parameter first and
 * answer 400 when it is absent, while write and archive upload results go through ActionResult,
 * whose fields decide the status.
 */
package ambience
package repository

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import ambience.repository.actions.Download.Info
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.actions.{ActionHelper, Download, DownloadZip, Upload, UploadArchive, WriteFile}
import ambience.util.HttpUploadHelper
import com.alvator.arch.{LogMessage, LoggingHelper2, Path}
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

class API(module: RepositoryModule) extends LoggingHelper2:
  import GravityRoute.*
  
  implicit val scheduler: Scheduler = monix.execution.Scheduler.global
  
  def route(user: User): Handler = GravitySystem.fromRoutes(List(
    pathPrefix("v1", v1Routes(user))
  ))
  
  /**
   * Each handler is built for the given user, and all of them sit under the v1 prefix that route
   * adds.
   */
  def v1Routes(user: User): Handler = GravitySystem.fromRoutes(List(
    path     ("can-write",        canWrite(user)),
    pathOnly (GET,  "read",       read(user)),
    pathOnly (POST, "write",      write(user)),
    path     (POST, "upload-archive", uploadArchive(user)),
    path     (POST, "download-archive", downloadZip(user)),
  ))
  
  def canWrite(user: User) = (request: GravityRequest) =>
    request.parameter("path")
      .map(path => jsonResponse(ActionHelper.getUserACL(user, Path(path))))
      .getOrElse(BadRequestResponseT("Missing parameter `path`"))
  
  def read(user: User) = (request: GravityRequest) =>
    request.parameter("path")
      .map (path => Download.run(user, Info(path)))
      .getOrElse(BadRequestResponseT("Missing parameter `path`"))
  
  def write(user: User) = (request: GravityRequest) =>
    request.parameter("path")
      .map (path => {
        // Only raw byte bodies are streamed into the file; a form body gives an empty stream, so
        // the write receives no data.
        val observable = request.body match
          case RequestBytes(bytes) => bytes.observable
          case _: FormItems        => monix.reactive.Observable.empty
        arResponse(WriteFile(user, Path(path), observable))
      })
      .getOrElse(BadRequestResponseT("Missing parameter `path`"))
  
  def uploadArchive(user: User) = HttpUploadHelper.route {
    parts => (request: GravityRequest) =>
      val optParams = for {
        file      <- parts .getFile  ("file").toRight(LogMessage.Error("Missing parameter: file expected"))
        path      <- parts .getString("path").toRight(LogMessage.Error("Missing parameter: path expected"))
        // Overwrite is true only when the field is exactly "true"; any other value, or no field at
        // all, means false.
        overwrite <- Right(parts.getString("overwrite").contains("true"))
      } yield Upload.Request(file, Path(path), overwrite)
  
      val task = optParams match
        case Right(uploadRequest) => UploadArchive(user, uploadRequest)
        // Missing fields become an error ActionResult, so both branches go through the same
        // response mapping below.
        case Left (err)           => Task.now(ActionResult("error", err.msg))
      
      task.map(ret => {
        // Success means alertType "info"; anything else, such as "error", returns 400 with the
        // message added under an error key.
        val success = ret.alertType == "info"
        val base    = Json.obj("success" -> Json.fromBoolean(success))
        if   (success) GravityResponse.json(base)
        else           GravityResponse.json(base.deepMerge(Json.obj("error" -> Json.fromString(ret.message)))).copy(Status.BadRequest)
      })
  }
  
  def downloadZip(user: User): Handler =
    GravityHelper.withParameter("path") { path => request =>
      DownloadZip.run(user, DownloadZip.Info(path))
  }
  
  def jsonResponse(tJson: Task[Json]): Task[GravityResponse] =
    tJson.map(j => GravityResponse.json(j))
  
  /**
   * A closed result gives 200 OK; otherwise 400 with alertType and message joined, so "error" with
   * message x gives "error: x".
   */
  def arResponse(tar: Task[ActionResult]): Task[GravityResponse] =
    tar.map(ar =>
      if   (ar.close) Gravity.OkResponse
      else            BadRequestResponse(ar.alertType + ": " + ar.message))
