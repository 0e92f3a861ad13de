/*
 * Adds one page-label range to PDFs carried in ETL records. build decodes the step's JSON into
 * Info and returns a flow that maps each record through setPageLabels, while buildPanel and
 * savePanel convert Info to an editing panel and back. setPageLabels fills the prefix template
 * from the record's own fields and rewrites the PDF held in "bytes". Records without that field
 * pass through unchanged.
 */
package ambience.etl.pdf

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.ARM
import com.alvator.arch.param.Template
import com.alvator.mongodb.BsonUtils
import io.circe.Json.fromString
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.pdfbox.pdmodel.common.{PDPageLabelRange, PDPageLabels}
import org.bson.BsonBinary
import org.mongodb.scala.bson.BsonValue

object AddPageLabels extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("pdf.AddPageLabels")

  final case class Info(
      prefix: String = "",
      start:  Int    = 1,
      style:  String = "D"
  )

  /**
   * Values are PDF page-label style codes stored as JSON strings, and the labels are the names
   * shown in the select.
   */
  val StyleChoices = List(
    SelectChoice("Decimal",        fromString("D")),
    SelectChoice("Letters (Lower)",fromString("a")),
    SelectChoice("Letters (Upper)",fromString("A")),
    SelectChoice("Roman (Lower)",  fromString("r")),
    SelectChoice("Roman (Upper)",  fromString("R"))
  )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run partially applied to info is the
    // flow.
    step.json.as[Info].bimap(
      error(step, _), info => run(info)
    )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to defaults, so the panel still opens.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val prefixField = PanelItem.text("prefix", "Prefix", info.prefix)
    val startField  = PanelItem.integer("start", "Start", info.start)
    val styleField  = PanelItem.select("style", "Style", fromString(info.style), StyleChoices)
    Task {
      Panel(List(prefixField, startField, styleField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(setPageLabels(info))

  def setPageLabels(info: Info)(doc: ETLRecord): ETLRecord = {
    // Resolves template placeholders in the prefix from the record's fields
    def lookup(s: String): Option[String] =
      BsonETL.get(doc, s).map((bv: BsonValue) => BsonUtils.asString(bv))

    // Placeholders resolve per record, so each PDF can get a different prefix.
    val prefix = Template(info.prefix).substitute(lookup)
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) =>
        ARM.run { implicit arm =>
          val document = arm.manage(PdfCategory.loadDocument(bytes))
          val labels   = new PDPageLabels(document)
          val pageLabelRange = new PDPageLabelRange
          pageLabelRange.setStyle(info.style)
          // A blank prefix is cleared; otherwise it is trimmed and given one trailing space, e.g.
          // " Ch 3 " becomes "Ch 3 ", so decimal page one reads "Ch 3 1".
          pageLabelRange.setPrefix(if (prefix.trim.isEmpty) "" else s"${prefix.trim} ")
          // A start of zero or below falls back to 1.
          pageLabelRange.setStart(if (info.start > 0) info.start else 1)
          // A fresh PDPageLabels with a single range at page index 0 labels every page, replacing
          // any labels the catalog held before.
          labels.setLabelItem(0, pageLabelRange)

          document.getDocumentCatalog.setPageLabels(labels)

          val baos = new java.io.ByteArrayOutputStream()
          // Saving has to happen inside ARM.run, before the managed document is closed.
          document.save(baos)
          doc.updated("bytes" -> baos.toByteArray)
        }
      case _ => doc
    }
  }
}
