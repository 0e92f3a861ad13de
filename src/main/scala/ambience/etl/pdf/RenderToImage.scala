/*
 * Splits PDF records into per-page PNG image records and provides the step's settings panel. build
 * decodes the step JSON into Info and returns run, which flatMaps every record through toImage. A
 * record with binary "bytes" is loaded as a PDF, and the chosen pages are rendered at the given
 * DPI, giving one record per page. buildPanel and savePanel read and write the same Info shape, so
 * the panel round-trips the step's settings.
 */
package ambience.etl.pdf

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.pdf.PdfCategory.loadDocument
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import io.circe.Json
import javax.imageio.ImageIO
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import ambience.etl.serverui.PanelItem
import java.io.ByteArrayOutputStream

object RenderToImage extends PanelBuilder {
  val stepType = ETLStepType("pdf.RenderToImage")

  import io.circe.generic.auto._
  import io.circe.syntax._
  import cats.syntax.either._

  /**
   * An empty pages list means every page.
   */
  final case class Info(
      pages: List[Int] = Nil,
      dpi: Int = 72
  )

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(error(step, _), info => from => run(info)(from))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val pagesField = PanelItem.integerList("pages", "Pages", info.pages)
    val dpiField = PanelItem.integer("dpi", "DPI", info.dpi)

    Task(Panel(List(pagesField, dpiField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap(toImage(info))

  def toImage(info: Info)(doc: ETLRecord): Observable[ETLRecord] = {
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) => {
        val document = loadDocument(bytes)
        val renderer = new org.apache.pdfbox.rendering.PDFRenderer(document)

        // page numbers are 1-based here, PDFBox page indexes are 0-based
        val allowedRange = (1 to document.getNumberOfPages()).toList

        val pageList =
          // Out-of-range numbers are dropped and duplicates kept: a 3-page document with pages
          // List(0, 2, 2, 5) renders page 2 twice. If nothing survives, the input record yields no
          // output.
          if (info.pages.nonEmpty) info.pages.filter(allowedRange.contains(_))
          else allowedRange

        val docs =
          try pageList.map { pageNumber =>
            val image = renderer.renderImageWithDPI(pageNumber - 1, info.dpi.toFloat)
            val baos = new ByteArrayOutputStream()
            ImageIO.write(image, "PNG", baos)
            // updated keeps the record's other fields, so each page record carries the source
            // record's metadata.
            doc.updated("bytes" -> baos.toByteArray(), "mimeType" -> "image/png", "page" -> pageNumber)
          }
          finally document.close()

        // Every page is rendered before anything is emitted, and the document is closed once
        // rendering finishes or fails.
        Observable
          .fromIterator(Task.pure(docs.iterator))
      }

      // Records without binary bytes pass through unchanged.
      case None => Observable.now(doc)
    }
  }
}
