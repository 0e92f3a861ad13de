/*
 * Describes a jar by name, checksum and optional build details, with circe JSON codecs for it.
 */
package ambience
package sysinfo

import io.circe.derivation.*
import io.circe.{Decoder, Encoder}

final case class JarInfo(name: String, checksum: String, build: Option[JarBuild])

object JarInfo:
  /**
   * With the default configuration, field names pass through unchanged as JSON keys.
   */
  given encoder: Encoder[JarInfo] = ConfiguredEncoder.derived(using Configuration.default)
  given decoder: Decoder[JarInfo] = ConfiguredDecoder.derived(using Configuration.default)
