/*
 * Converts the PDF bytes in each ETL record into a PNG image of one chosen page. build decodes the
 * step's JSON into Info and returns a flow that run applies to each record. toImage reads the
 * record's bytes field, and getPageIndex reads the page number from the configured field. The
 * rendering overload then replaces bytes and mimeType. buildPanel and savePanel show and store the
 * same two Info settings.
 */
package ambience.etl.pdf

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.pdfbox.rendering.PDFRenderer
import org.bson.{BsonBinary, BsonInt32, BsonInt64}

import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Render a PDF page to image.
  */
object RenderPageToImage extends serverui.PanelBuilder {

  val stepType: ETLStepType = ETLStepType("pdf.RenderPageToImage")

  /**
   * Both fields have defaults, so a step whose JSON omits them decodes to an empty page field and
   * 72 DPI.
   */
  final case class Info(pageField: String = "", dpi: Int = 72)

  /**
   * A decode failure becomes a BuildError through error; otherwise the returned flow closes over
   * the decoded Info.
   */
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = step.json
    json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => (from: Observable[ETLRecord]) => run(cxt)(info)(from),
      )
  }

  override def buildPanel(cxt: serverui.PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json                  = step.json
    // Stored JSON that fails to decode falls back to the Info defaults, so the panel still opens.
    val info                  = json.as[Info].toOption.getOrElse(Info())
    val pageField: Panel.Item = PanelItem.text("pageField", "Page Field", info.pageField)
    val dpiField: Panel.Item  = PanelItem.integer("dpi", "DPI", info.dpi)
    Task(Panel(List(pageField, dpiField)))
  }

  override def savePanel(
    cxt: serverui.PanelBuilder.Context,
    step: ETLStep,
    results: Json,
  ): Task[Either[String, ETLStep]]            =
    // The submitted values replace the step's JSON wholesale; a decode failure returns circe's
    // message instead.
    Task {
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson),
        )
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval processes records one at a time and keeps their order.
    from.mapEval(doc => toImage(cxt, info)(doc))

  def toImage(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // Records without a BsonBinary bytes field pass through unchanged. Records whose page field is
    // missing or not an integer also pass through unchanged, after the message is logged.
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) =>
        getPageIndex(cxt, doc, info.pageField) match {
          case Right(pageIdx) =>
            toImage(cxt, info, doc, pageIdx, bytes)
          case Left(msg)      =>
            cxt.logT(msg).as(doc)
        }
      case None        =>
        Task.now(doc)
    }

  def toImage(cxt: Builder.Context, info: Info, doc: ETLRecord, pageIdx: Int, bytes: Array[Byte]): Task[ETLRecord] = {
    // The document is loaded when this method is called, before the returned Task runs.
    val document      = PdfCategory.loadDocument(bytes)
    val renderer      = new PDFRenderer(document)
    // Valid pages run from 1 to the page count. For a 3-page PDF, page 0 or 4 takes the else
    // branch, which drops bytes and mimeType instead of keeping the PDF.
    val allowedRange  = 1 to document.getNumberOfPages
    val task: Task[ETLRecord] =
      if (allowedRange contains pageIdx) Task {
        // pages are 1-based in the record, 0-based in PDFBox
        val image         = renderer.renderImageWithDPI(pageIdx - 1, info.dpi)
        val baos          = new ByteArrayOutputStream()
        ImageIO.write(image, "PNG", baos)
        doc.updated("bytes" -> baos.toByteArray, "mimeType" -> "image/png")
      } else {
        cxt.logT(LogMessage.Debug(s"Page $pageIdx not found. Page range: ($allowedRange)")).as(doc -- List("bytes", "mimeType"))
      }
    // Closes the document after either branch, whether the Task completes or fails.
    task.doOnFinish(_ => Task(document.close()))
  }

  def getPageIndex(cxt: Context, doc: ETLRecord, field: String): Either[LogMessage, Int] =
    BsonETL.get(doc, field) match {
      case Some(value) =>
        value match {
          case x: BsonInt32 => Right(x.getValue)
          // toInt keeps only the low 32 bits, so 4294967299 becomes page 3.
          case x: BsonInt64 => Right(x.getValue.toInt)
          case other        => Left(LogMessage.Debug(s"Integer expected in page field $field, got $other"))
        }
      case None        =>
        Left(LogMessage.Debug(s"Page field $field not found."))
    }
}
