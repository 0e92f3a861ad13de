package ambience.etl.xml

import ambience.etl.{BsonFlow, Builder, ETLRecord, ETLStepType, InfoStep}
import ambience.etl.json.JsonReader
import org.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import org.w3c.dom.{Element, Node}

import scala.jdk.CollectionConverters._

/**
 * Reads XML (the `url`, or the record's bytes when none) as one record holding its whole tree under the root
 * element's name: an element with neither attributes nor child elements is its text; any other is a sub-document
 * of its attributes ("@name"), its child elements (repeated names as an array) and its own text ("#text").
 */
object XMLTreeReader extends InfoStep[JsonReader.Info](JsonReader.default)(JsonReader.codec) {

  val stepType = ETLStepType("xml.XMLTreeReader")

  def items(info: JsonReader.Info) = JsonReader.items(info)

  def flow(cxt: Builder.Context, info: JsonReader.Info): BsonFlow =
    _.mapEval { doc =>
      XMLSource.load(info.url, doc).map { xml =>
        val root = xml.getDocumentElement
        ETLRecord(root.getTagName -> tree(root))
      }
    }

  def tree(e: Element): BsonValue = {
    val children = (0 until e.getChildNodes.getLength).map(e.getChildNodes.item).toList
    val elements = children.collect { case c: Element => c }
    val text     = children.filter(c => c.getNodeType == Node.TEXT_NODE || c.getNodeType == Node.CDATA_SECTION_NODE).map(_.getNodeValue).mkString.trim
    val attrs    = (0 until e.getAttributes.getLength).map(e.getAttributes.item).toList
    if (attrs.isEmpty && elements.isEmpty) new BsonString(text)
    else {
      val d = new BsonDocument()
      attrs.foreach(a => d.append("@" + a.getNodeName, new BsonString(a.getNodeValue)))
      elements.groupBy(_.getTagName).toList.sortBy((name, _) => elements.indexWhere(_.getTagName == name)).foreach {
        case (name, List(one)) => d.append(name, tree(one))
        case (name, many)      => d.append(name, new BsonArray(many.map(tree).asJava))
      }
      if (text.nonEmpty) d.append("#text", new BsonString(text))
      d
    }
  }
}
