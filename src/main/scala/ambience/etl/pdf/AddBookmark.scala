/**
 * Ambience ETL pipeline: Add a bookmark to a PDF
 */
package ambience.etl.pdf

import java.io.ByteArrayOutputStream

import ambience.etl.{Builder, BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.BuildError
import ambience.etl.serverui.{PanelBuilder, PanelItem}

import cats.implicits._

import com.alvator.arch.LogMessage
import com.alvator.mongodb.BsonETL._

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline._
import org.mongodb.scala.bson.{BsonBinary, BsonString}

import scala.util.Try

import ambience.panel.Panel

/**
 * Adds a PDF outline bookmark to each record's "bytes" binary, titled with the string in a
 * configured field and pointing at a configured page, and provides a server UI panel for those two
 * settings. build decodes the step JSON into Info and wires run into the flow. run checks both
 * fields on each record, then addBookmark loads the PDF inside bracket so that release closes it.
 * A record that lacks either field, or whose PDF fails, passes on unchanged after a log message.
 */
object AddBookmark extends PanelBuilder {

  /**
   * The defaults also fill buildPanel when the stored JSON doesn't decode; page counts from 1.
   */
  final case class Info(page: Int = 1, field: String = "")

  val stepType: ETLStepType = ETLStepType("pdf.AddBookmark")
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError; on success run is partially applied, leaving the
    // record stream as its last parameter.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val pageField = PanelItem.integer("page", "Page (1-based)", info.page)
    val valueField = PanelItem.text("field", "Bookmark Field", info.field)

    Task { Panel(List(pageField, valueField)) }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
      Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from mapEval { doc =>
    get(doc, "bytes") match {
    case Some(b: BsonBinary) =>
      get(doc, info.field) match {
      case Some(s: BsonString) =>
        // Errors from loading or saving are logged and the original record is kept, so one bad PDF
        // doesn't fail the stream.
        addBookmark(cxt, b, info.page, s).
          map { newValue => doc updated ("bytes" -> newValue) }.
          onErrorRecoverWith {
            case err: Throwable =>
              cxt.logT(LogMessage.ErrorEx(s"Error in addBookmark: $err", err)).as(doc)
          }

      case _ =>
        cxt.logRecord(doc, LogMessage.Debug("No string field called " + info.field + " found"))
      }

    case _ =>
      cxt.logRecord(doc, LogMessage.Debug("No binary field called bytes found"))
    }
  }

  def addBookmark(cxt: Builder.Context, binary: BsonBinary, pageNo: Int, title: BsonString): Task[BsonBinary] =
    Task(PdfCategory.loadDocument(binary.getData)).bracket(use(cxt, binary, pageNo, title))(release)

  def use(cxt: Builder.Context, binary: BsonBinary, pageNo: Int, title: BsonString)
         (document: PDDocument): Task[BsonBinary] = {
    val catalog = document.getDocumentCatalog
    // An existing outline is reused so earlier bookmarks remain; the new item is appended last.
    val outline: PDDocumentOutline = Option(
      catalog.getDocumentOutline
    ).getOrElse {
      new PDDocumentOutline()
    }
    val bookmark = new PDOutlineItem()
    // an out-of-range page index throws, so treat that like a missing page
    Try(Option(document.getPage(pageNo - 1))).toOption.flatten match {
    // Page 1 maps to index 0, and a page past the end falls into None.
    case Some(page) =>
      bookmark.setDestination(page)
      bookmark.setTitle(title.getValue)

      cxt.logT(LogMessage.Info("Added bookmark on page " + pageNo + " to " + title.getValue)) map { _ =>
        outline.addLast(bookmark)
        catalog.setDocumentOutline(outline)

        val baos = new ByteArrayOutputStream()
        // The bytes are written while the document is still open, before it is closed.
        document.save(baos)
        document.close()
        new BsonBinary(baos.toByteArray)
      }
    case None =>
      document.close()
      cxt.logT(LogMessage.Debug("Can't access page " + pageNo)).as(binary)
    }
  }

  /**
   * bracket runs this after use, whether use succeeded, failed or was cancelled.
   */
  def release(document: PDDocument): Task[Unit] = Task(document.close())
}
