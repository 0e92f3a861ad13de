/*
 * Models one user session and gives it circe JSON codecs for round-tripping.
 */
package ambience.usersettings

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredEncoder, ConfiguredDecoder}

final case class UserSession(id: String, created: Long, expires: Long, clientIP: String, current: Boolean)

object UserSession {
    /**
     * Default configuration keeps field names as written, so JSON keys match exactly.
     */
    implicit val encoder: Encoder[UserSession] = ConfiguredEncoder.derived[UserSession](using Configuration.default)
    implicit val decoder: Decoder[UserSession] = ConfiguredDecoder.derived[UserSession](using Configuration.default)
}
