/*
 * Serves a user's HTTP access to a binary store. A GET on "stores" lists the location ids as a
 * JSON array. Other requests go through seg2, whose two segments are taken as store and content
 * id, and are dispatched by method. GET returns the stored bytes, with headers built from the
 * content's JSON metadata, and DELETE removes the content. An unknown location or content gives
 * not-found, and any other method gives method-not-allowed.
 */
package ambience
package framework

import cats.implicits._
import com.alvator.arch.Elixir._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.json.JsonLens._
import io.circe._
import io.circe.literal._
import monix.eval._
import monix.execution._
import monocle._

import api._
import module.UserDB._

object BinaryStoreRoute {

  import gravity.GravityHelper._
  import GravityResponse._
  import framework.{ BinaryStoreAPI => API }

  /**
   * Implicit scheduler on which the Monix tasks built here, such as the listing from toListL, are
   * run.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  val binaryStoreAPI: BinaryStore = get[BinaryStore]

  def apply(user: User) = GravitySystem.fromRoutes(routes(user))

  def routes(user: User) = List(
    GravityRoute.pathOnly(GET, "stores") { getStores(user) },
    GravityRoute.all { handleGetAndDelete(user) }
  )

  def getStores(user: User)(request: GravityRequest): GravityTask = {
    // Each location id is written as a JSON string inside a JSON array
    val taskJsonString = binaryStoreAPI.locations.toListL map { locs =>
      // noSpaces quotes and escapes each id, so ids a and b become ["a","b"].
      locs.map(loc => Json.fromString(loc.value).noSpaces).mkString("[", ",", "]")
    }
    taskJsonString map { jsonString => GravityResponse.json(jsonString) }
  }

  def handleGetAndDelete(user: User)(request: GravityRequest): GravityTask = seg2(request) {
    (store, uuid) => {
      if (request.method == GET) getContent(user, store.value, uuid.value)
      else if (request.method == DELETE) deleteContent(user, store.value, uuid.value)
      else MethodNotAllowedResponseT
    }
  }

  /**
   * Optional lenses into the metadata; getOption yields None when the field is absent or is not a
   * JSON string.
   */
  val Filename: Optional[Json, String] = root.filename.string
  val MimeType: Optional[Json, String] = root.mimeType.string

  def getContent(user: User, store: String, uuid: String): GravityTask = {
    API.location(BinaryStore.LocationId(store)) flatMap {
        // The lookup result is mapped inside the task, while the outer None case below must wrap
        // its response with Task.now to satisfy flatMap.
        case Some(loc) => loc.get(BinaryStore.ContentId(uuid)) map {
          case Some(content) =>
            val optFilename = Filename.getOption(content.metadata)
            val contentDisposition = ContentDisposition.inline(optFilename)
            // Metadata without a mimeType string falls back to the generic binary type.
            val mimeType = MimeType.getOption(content.metadata).getOrElse("application/octet-stream")
            val contentType = Header.ContentType(mimeType)
            val headers = Headers(contentType, contentDisposition)
            GravityResponse(Status.OK, headers, content.bytes)
          case None => NotFoundResponse
        }
        case None => Task.now(NotFoundResponse)
    }
  }

  def deleteContent(user: User, store: String, uuid: String): GravityTask = {
    API.location(BinaryStore.LocationId(store)) flatMap {
      case Some(loc) => loc.remove(BinaryStore.ContentId(uuid)) map {
        // Whatever remove yields is discarded, and the response is OK once the task completes.
        _ => OkResponse
      }
      case None => Task.now(NotFoundResponse)
    }
  }

}
