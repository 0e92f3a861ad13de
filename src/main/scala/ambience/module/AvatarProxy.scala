package ambience.module

import com.alvator.arch.{DataBytes, Elixir, HttpClientRequest, LoggingHelper2}
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler, Header, Headers, NotFoundResponse, Status}
import com.alvator.gravity.GravityResponse
import com.alvator.webserver.Avatar

/**
 * Avatar images through the server: pages ask for avatar-image?hash=<md5 of the e-mail>, and the proxy fetches the
 * image from the avatar service (ambience.avatar-url, with ${hash}), so the browser never calls that service.
 */
class AvatarProxy(pc: ProjectConfig) extends LoggingHelper2 {

  private val avatar = new Avatar(pc)

  def route: Handler = request =>
    request.parameter("hash").filter(_.matches("[0-9a-f]{32}")) match {
      case Some(hash) =>
        HttpClientRequest.getT(avatar.buildAvatarUrlFromHash(hash)).map { reply =>
          if (reply.isOk) {
            val contentType = reply.headers.find(_.getName.equalsIgnoreCase("Content-Type")).map(_.getValue)
            GravityResponse(Status.OK,
              Headers(contentType.map(Header.ContentType).toList :+ Header("Cache-Control", "max-age=3600")),
              DataBytes(reply.body))
          } else NotFoundResponse
        }.onErrorHandle { ex =>
          log.warn(s"Avatar $hash not fetched: $ex")
          NotFoundResponse
        }
      case None => BadRequestResponseT
    }
}

object AvatarProxy {

  private lazy val pc = Elixir.get[ProjectConfig]
  private lazy val avatar = new Avatar(pc)

  /** The proxy's URL for the avatar of that e-mail address. */
  def url(email: String): String = s"${pc.WebURL}/avatar-image?hash=${avatar.buildHash(email)}"
}
