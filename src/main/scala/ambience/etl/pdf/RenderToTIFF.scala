/*
 * Converts a record's PDF bytes into one multi-page, LZW-compressed TIFF as an ETL step, with a
 * panel for editing its settings. build decodes the step JSON into Info and returns a flow that
 * sends each record through toImage. toImage opens the PDF inside bracket, so release closes it
 * after use has rendered the pages. buildPanel and savePanel read and write that same Info JSON.
 */
package ambience.etl.pdf

import ambience.etl._
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import javax.imageio.{IIOImage, ImageIO, ImageWriteParam}
import monix.eval.Task
import monix.reactive.Observable
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.bson.BsonBinary

import java.io.ByteArrayOutputStream

object RenderToTIFF extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("pdf.RenderToTIFF")

  /**
   * Page numbers are 1-based, and an empty list selects every page.
   */
  final case class Info(pages: List[Int] = Nil, dpi: Int = 72)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt)(info) _
      )

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // If the JSON does not decode, the panel opens with the default values.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val pagesField = PanelItem.integerList("pages", "Pages", info.pages)
    val dpiField = PanelItem.integer("dpi", "DPI", info.dpi)
    Task(Panel(List(pagesField, dpiField)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => toImage(cxt, info)(doc))

  def toImage(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) =>
        Task(PdfCategory.loadDocument(bytes)).bracket(use(cxt, info, doc))(release)
      // A record with no "bytes" binary passes through unchanged.
      case None        => Task.now(doc)
    }

  def use(cxt: Builder.Context, info: Info, doc: ETLRecord)(document: PDDocument): Task[ETLRecord] = {
    val renderer = new PDFRenderer(document)

    val allowedRange = (1 to document.getNumberOfPages).toList
    val pageList =
      // Out-of-range numbers are dropped, while order and duplicates are kept: for a 3-page PDF,
      // List(3, 5, 3) renders page 3 twice.
      if (info.pages.nonEmpty) info.pages.filter(allowedRange.contains)
      else allowedRange

    // next() throws if no TIFF writer is registered.
    val writer = ImageIO.getImageWritersByFormatName("TIFF").next()
    val baos = new ByteArrayOutputStream
    val output = ImageIO.createImageOutputStream(baos)
    try {
      writer setOutput output

      val params = writer.getDefaultWriteParam
      params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT)
      params.setCompressionType("LZW")
      params.setCompressionQuality(0.75f)

      writer.prepareWriteSequence(null)
      pageList.foreach { pageNumber =>
        // Subtracting 1 converts the 1-based page number to PDFBox's 0-based index.
        val image = renderer.renderImageWithDPI(pageNumber - 1, info.dpi.toFloat)
        writer.writeToSequence(new IIOImage(image, null, null), params)
      }
      writer.endWriteSequence()

      output.flush()
    } finally {
      writer.dispose()
      output.close()
    }

    // The TIFF replaces the PDF in "bytes".
    val doc2 = doc.updated("bytes" -> baos.toByteArray, "mimeType" -> "image/tiff")
    cxt.logRecord(doc2, LogMessage.Info(s"Finished with ${pageList.size} pages and ${baos.size} bytes"))
  }

  def release(document: PDDocument): Task[Unit] = Task(document.close())
}
