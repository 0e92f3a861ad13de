/*
 * Gives a job engine's name and job types circe JSON codecs, derived under the circe Configuration
 * in scope.
 */
package ambience.sysinfo

import ambience.SysInfo.Reply.*
import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

/**
 * jobTypes is a Set, so duplicate names in decoded JSON collapse into one.
 */
final case class JobEngine(
  name: String,
  jobTypes: Set[String]
)
object JobEngine:
  given encoder: Encoder[JobEngine] =
    ConfiguredEncoder.derived[JobEngine]

  given decoder: Decoder[JobEngine] =
    ConfiguredDecoder.derived[JobEngine]
