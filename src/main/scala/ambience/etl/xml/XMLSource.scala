package ambience.etl.xml

import java.io.ByteArrayInputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

import ambience.etl.ETLRecord
import ambience.etl.json.JsonReader
import monix.eval.Task
import org.w3c.dom.Document

/** The XML the xml steps read: from a URL (as JsonReader reads it, under elixir.data.url.readable), or the record's bytes. */
object XMLSource {
  /** The parser features that keep external entities and DTDs out, each set to false. */
  val ExternalEntityFeatures = List(
    "http://xml.org/sax/features/external-general-entities",
    "http://xml.org/sax/features/external-parameter-entities",
    "http://apache.org/xml/features/nonvalidating/load-external-dtd")

  def load(url: String, doc: ETLRecord): Task[Document] =
    JsonReader.read(url, doc).map(parse)

  def parse(bytes: Array[Byte]): Document = {
    val factory = DocumentBuilderFactory.newInstance
    factory.setNamespaceAware(true)
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    ExternalEntityFeatures.foreach(factory.setFeature(_, false))
    factory.setXIncludeAware(false)
    factory.newDocumentBuilder.parse(new ByteArrayInputStream(bytes))
  }
}
