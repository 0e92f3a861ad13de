package ambience.etl.xml

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import org.w3c.dom.{Element, Node}

import scala.jdk.CollectionConverters._

/**
 * Reads XML (the `url`, or the record's bytes when none) as one record holding its whole tree under the root
 * element's name: an element with neither attributes nor child elements is its text; any other is a sub-document
 * of its attributes ("@name"), its child elements (repeated names as an array) and its own text ("#text").
 */
object XMLTreeReader extends PanelBuilder {

  final case class Info(url: String = "")

  val stepType = ETLStepType("xml.XMLTreeReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("url", "URL or File (the record's bytes when empty)", info.url))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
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
