/*
 * Holds a list of name/value Java settings that can be encoded to and decoded from JSON with circe
 * and turned into a lookup map.
 */
package ambience
package sysinfo
import io.circe as json
import json.derivation.{ConfiguredEncoder, ConfiguredDecoder}
import cats.syntax.all.given

final case class JavaSettings(
    items: List[JavaSetting]
) {
  def asMap: Map[String, String] =
    // If two items share a name, toMap keeps the later one's value.
    items.map(item => item.name -> item.value).toMap
}
object JavaSettings {
  given encoder: json.Encoder[JavaSettings] = ConfiguredEncoder.derived
  given decoder: json.Decoder[JavaSettings] = ConfiguredDecoder.derived
}

final case class JavaSetting(
    name: String,
    value: String
) {
  override def toString: String =
    // Renders as name=value, e.g. JavaSetting("a", "b") prints a=b.
    s"$name=$value"
}
object JavaSetting {
  given encoder: json.Encoder[JavaSetting] = ConfiguredEncoder.derived
  given decoder: json.Decoder[JavaSetting] = ConfiguredDecoder.derived
}
