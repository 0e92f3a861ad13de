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
import org.jaxen.dom.DOMXPath
import org.w3c.dom.Node

import scala.jdk.CollectionConverters._

/**
 * Reads rows from XML (the `url`, or the record's bytes when none): one record for each node the `rows` XPath
 * selects, with a field for each column whose XPath (relative to the row) gives a text value. A bad XPath fails the
 * build; XML that cannot be read fails the stream.
 */
object XMLReader extends PanelBuilder {

  final case class Column(name: String = "", xpath: String = "")
  final case class Info(url: String = "", rows: String = "", columns: List[Column] = Nil)

  val stepType = ETLStepType("xml.XMLReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for {
      info    <- (Info().asJson deepMerge step.json).as[Info].leftMap(error(step, _))
      rows    <- xpath(info.rows)
      columns <- info.columns.traverse(c => xpath(c.xpath).map(new ColProcessor(c.name, _)))
    } yield run(info, rows, columns)(_)

  def xpath(expr: String): Either[BuildError, DOMXPath] =
    Either.catchNonFatal(new DOMXPath(expr)).leftMap(ex => BuildError(s"xml.XMLReader: bad XPath $expr: ${ex.getMessage}"))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val blank = Panel(List(PanelItem.text("name", "Field", ""), PanelItem.text("xpath", "XPath", "")))
    Task(Panel(List(
      PanelItem.text("url", "URL or File (the record's bytes when empty)", info.url),
      PanelItem.text("rows", "Row XPath", info.rows),
      PanelItem.multi("columns", "Columns", blank, info.columns.map(_.asJson)))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info, rows: DOMXPath, columns: List[ColProcessor])(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.concatMap { doc =>
      Observable.fromTask(XMLSource.load(info.url, doc)).concatMap { xml =>
        val nodes = rows.selectNodes(xml).asScala.toList.collect { case n: Node => n }
        Observable.fromIterable(nodes.map(row => ETLRecord(columns.flatMap(_(row)))))
      }
    }
}
