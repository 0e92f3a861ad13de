package ambience.etl.pdf

import java.io.ByteArrayOutputStream

import ambience.etl.serverui.PanelItem._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import com.alvator.mongodb.BsonETL
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.{
  PDDocumentOutline,
  PDOutlineItem
}
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * Adds current document into a bookmark nesting structure using a bson string value.
  * The first page of the document gets a bookmark titled with the string value, and
  * the existing bookmarks are moved beneath it.
  *
  * Json config is as follows:
  * {{{
  *   {
  *     "field" : "name_of_bson_field"    # String value used to create bookmark
  *   }
  * }}}
  */
object NestBookmarks extends PanelBuilder {
  override val stepType: ETLStepType = ETLStepType("pdf.NestBookmarks")

  final case class Info(field: String = "")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run(cxt))

  def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep
  ): Task[Panel] = {
    // An undecodable config still opens the panel, with an empty field.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val valueField = text("field", "Bookmark Field", info.field)

    Task(Panel(List(valueField)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval { doc =>
      BsonETL.get(doc, "bytes") match {
        case Some(b: BsonBinary) =>
          BsonETL.get(doc, info.field) match {
            // Only "bytes" is replaced. The other fields of the record are kept.
            case Some(s: BsonString) => nestBookmarks(cxt, b, s).map { b =>
              doc.updated("bytes" -> b)
            }
            case _ =>
              cxt.logRecord(doc, LogMessage.Debug(s"No string field called ${info.field} found"))
          }
        case _ =>
          cxt.logRecord(doc, LogMessage.Debug("No binary field called bytes found"))
      }
    }
  }

  def nestBookmarks(
    cxt: Builder.Context,
    binary: BsonBinary,
    title: BsonString
  ): Task[BsonBinary] = {
    // The bracket closes the document even when bookmarking or saving fails.
    Task(PdfCategory.loadDocument(binary.getData)).bracket(use(cxt, binary, title))(release)
  }

  /**
    * Bookmark the first page with the title, or leave the binary unchanged
    * when the first page can't be accessed.
    */
  def use(
    cxt: Builder.Context,
    binary: BsonBinary,
    title: BsonString
  )(document: PDDocument): Task[BsonBinary] = {
    val bookmark = new PDOutlineItem()
    // getPage(0) throws on a document with no pages. The Try turns that, and a null page, into
    // None, so the original binary is returned.
    val page = Try(Option(document.getPage(0))).toOption.flatten

    page match {
      case Some(page) =>
        bookmark.setDestination(page)
        bookmark.setTitle(title.getValue)

        cxt.logT(LogMessage.Info(s"Added nesting bookmark on page 1 to ${title.getValue}")).map { _ =>
          // Saving must happen here, inside use, because release closes the document afterwards.
          addNestingBookmark(bookmark, document)
        }

      case None =>
        cxt.logT(LogMessage.Debug("Can't access page 1")).as(binary)
    }
  }

  def release(document: PDDocument): Task[Unit] =
    Task(document.close())

  /**
    * Add the nesting bookmark to the given document
    *
    * @param bookmark - bookmark of where to insert nesting structure
    * @param document - the document that is being nested
    */
  def addNestingBookmark(
    bookmark: PDOutlineItem,
    document: PDDocument
  ): BsonBinary = {
    val catalog = document.getDocumentCatalog
    val outline = new PDDocumentOutline()

    // The new outline holds only the title bookmark. The old top-level items become its children
    // in their original order.
    outline.addLast(bookmark)
    val oldOutline = Option(catalog.getDocumentOutline)
    oldOutline.foreach { o =>
      // The children are copied to a list first, because moving each one changes the sibling links
      // the live iteration would follow.
      val children = o.children.asScala.toList
      children.foreach { c =>
        // PDFBox's addLast rejects an item that still has sibling links, so PREV and NEXT are
        // cleared before the item is moved under the bookmark.
        c.getCOSObject.setItem(COSName.PREV, null)
        c.getCOSObject.setItem(COSName.NEXT, null)
        bookmark.addLast(c)
      }
    }
    catalog.setDocumentOutline(outline)

    val baos = new ByteArrayOutputStream()
    document.save(baos)
    new BsonBinary(baos.toByteArray)
  }

}
