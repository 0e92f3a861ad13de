/*
 * Holds a system-information snapshot and converts it to and from JSON through circe codecs
 * derived in the companion object, so each case-class field becomes one JSON key.
 */
package ambience.sysinfo

import io.circe.*
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.ConfiguredDecoder

final case class JsonResponse(
    _id:             String,
    now:             String,
    version:         String,
    release:         String,
    run:             Int,
    pid:             String,
    licence:         String,
    locale:          String,
    timeZone:        String,
    mongoDBSettings: MongoDBSettings,
    modules:         List[String],
    jobEngines:      List[JobEngine],
    javaSettings:    JavaSettings,
    jars:            List[JarInfo],
    extJars:         List[JarInfo],
    fingerprint:     String,
    elxFingerprint:  String,
    extras:          Set[String]
)
object JsonResponse:
  /**
   * Configuration.default keeps member names unchanged, so keys such as "_id" appear exactly as
   * written.
   */
  given encoder: Encoder[JsonResponse] = ConfiguredEncoder.derived(using Configuration.default)
  /**
   * Nested types need their own Decoder instances in scope, and duplicate strings in "extras"
   * collapse into one Set entry.
   */
  given decoder: Decoder[JsonResponse] = ConfiguredDecoder.derived(using Configuration.default)
