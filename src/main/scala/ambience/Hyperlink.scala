/*
 * Builds relative URL strings with an immutable builder whose setters each return a changed copy,
 * and gives label/url pairs circe JSON codecs derived with the default configuration.
 */
package ambience

import io.circe.*
import io.circe.derivation.*
import io.circe.generic.auto.*

object Hyperlink:
  final case class URLBuilder(moduleId: String = "", optId: Option[String] = None, filename: String = "index.html", optAnchor: Option[String] = None):
    def moduleId(s: String): URLBuilder = copy(moduleId = s)
    def id(s: String): URLBuilder = copy(optId = Some(s))
    def filename(s: String): URLBuilder = copy(filename = s)
    def anchor(s: String): URLBuilder = copy(optAnchor = Some(s))
    
    /**
     * Joins the parts with slashes, e.g. moduleId "m", id "x", anchor "a" gives
     * "m/x/index.html#a"; with the default empty moduleId the result starts with "/".
     */
    def build(): String =
      val buffer = StringBuilder()
      buffer.append(moduleId).append("/")
      optId.foreach { id => buffer.append(id).append("/") }
      buffer.append(filename)
      optAnchor.foreach { anchor => buffer.append("#").append(anchor) }
      buffer.toString

  def urlBuilder: URLBuilder = URLBuilder()
  given encoder: Encoder[Hyperlink] = ConfiguredEncoder.derived(using Configuration.default)
  given decoder: Decoder[Hyperlink] = ConfiguredDecoder.derived(using Configuration.default)

final case class Hyperlink(label: String, url: String)
