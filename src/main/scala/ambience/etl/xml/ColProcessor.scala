/*
 * Turns one XPath evaluation against a DOM node into an optional named BSON string field. A string
 * result, an attribute's value or a text node's whole text is used as is; from a node list the
 * first attribute wins, else the first text node.
 */
package ambience.etl.xml

import com.alvator.arch.LoggingHelper2
import org.bson.{BsonString, BsonValue}
import org.jaxen.dom.DOMXPath
import org.w3c.dom.{Attr, Node, Text}

import scala.jdk.CollectionConverters._

class ColProcessor(name: String, xpath: DOMXPath) extends LoggingHelper2 {
  def apply(root: Node): Option[(String, BsonValue)] =
    xpath.evaluate(root) match {
      case xpathValue: String         =>
        Some(name -> new BsonString(xpathValue))
      case xpathAttribute: Attr       =>
        Some(name -> new BsonString(xpathAttribute.getNodeValue))
      case xpathTextNode: Text        =>
        Some(name -> new BsonString(xpathTextNode.getWholeText))
      // A list with neither attributes nor text nodes yields None.
      case nodelist: java.util.List[_]=>
        val list = nodelist.asScala
        // Prefer an attribute match over a text node
        val found = (list collectFirst {
          case a: Attr   => a
        }) orElse (list collectFirst {
          case t: Text   => t
        })
        found map {
          case attr: Attr   => name -> new BsonString(attr.getNodeValue)
          case txt: Text    => name -> new BsonString(txt.getWholeText)
          case other        => throw new MatchError("Unexpected choice: " + other)
        }
      // Any other result type is logged at info level and yields no field.
      case result                    =>
        log.info("Got a " + result)
        None
    }
}
