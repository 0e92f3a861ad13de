package ambience.module

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import ambience.module.CustomOAuth2Client.SessionData
import io.circe.generic.auto._
import io.circe.parser.decode

import scala.util.Try

/** Reads the session cookie's value: Base64 of the UTF-8 JSON {"uuid", "name"} that CustomOAuth2Client writes. */
object SessionDataDecoder {

  def apply(cookieValue: String): Either[Throwable, SessionData] =
    Try(new String(Base64.getDecoder.decode(cookieValue), UTF_8)).toEither.flatMap(decode[SessionData])
}
