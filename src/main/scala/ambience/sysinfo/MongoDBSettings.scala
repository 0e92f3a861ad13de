/*
 * Carries MongoDB settings as key/value string pairs, with circe JSON codecs derived under the
 * Configuration in scope.
 */
package ambience.sysinfo

import ambience.SysInfo.Reply.*
import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

/**
 * A pair list, unlike a Map, keeps order and repeated keys; circe writes each pair as a
 * two-element JSON array.
 */
final case class MongoDBSettings(items: List[(String, String)])
object MongoDBSettings:
  given encoder: Encoder[MongoDBSettings] =
    ConfiguredEncoder.derived[MongoDBSettings]

  given decoder: Decoder[MongoDBSettings] =
    ConfiguredDecoder.derived[MongoDBSettings]
