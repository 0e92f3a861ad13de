/*
 * Builds a compact JSON array that pairs a file extension with each renderable MIME type. Types
 * from a configured string list get ".rml"; DOCX, plus PDF when a config flag is on, get ".docx".
 */
package ambience.scheduler

import com.alvator.arch._
import com.typesafe.config._
import io.circe.generic.auto._
import io.circe.syntax._

import scala.jdk.CollectionConverters._

object RenderMimeTypes {

  final case class MTInfo(ext: String, mimeType: String)

  lazy val config: Config = Elixir.get[Config]

  lazy val RMLMimeTypes: List[MimeType] =
    config
      .getStringList("ambience.rml-engine.ui-render-types")
      .asScala
      .toList
      .map(value => MimeType(value))

  lazy val AsposeEnabled: Boolean =
    config.getBoolean("ambience.docx-engine.aspose.enabled")

  lazy val DocXMimeTypes: List[MimeType] =
    if (AsposeEnabled)
      List(MimeTypes.DOCX, MimeTypes.PDF)
    else
      List(MimeTypes.DOCX)

  /**
   * Example: with one configured RML type and the flag off, this yields two entries, RML first.
   */
  lazy val JsonString: String = {
    val rml  = RMLMimeTypes.map(mt => MTInfo(".rml", mt.value))
    val docx = DocXMimeTypes.map(mt => MTInfo(".docx", mt.value))
    (rml ++ docx).asJson.noSpaces
  }

}
