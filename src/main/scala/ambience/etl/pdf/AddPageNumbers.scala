/*
 * Stamps a page-number line at the bottom of every page of PDFs carried in ETL records, and
 * supplies the settings panel for this step. build decodes the step JSON into Info and returns
 * run, which maps each record through setPageNumbers. setPageNumbers loads the PDF bytes,
 * addNumbering draws text on each page, and the saved PDF replaces the "bytes" field. buildPanel
 * and savePanel carry the same Info fields to and from the panel.
 */
package ambience.etl.pdf

import java.io.ByteArrayOutputStream

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.pdf.PdfFont._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.ARM
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.{PDDocument, PDPageContentStream}
import org.bson.{BsonBinary, BsonInt32, BsonInt64}

object AddPageNumbers extends PanelBuilder with LoggingHelper2 {

  override val stepType: ETLStepType = ETLStepType("pdf.AddPageNumbers")

  /**
   * Center is 0, Left is 1 and Right is 2; any other stored value places the text at the page's
   * left edge with no margin.
   */
  object Align {
    val Left   = 1
    val Center = 0
    val Right  = 2
  }

  /**
   * Defaults apply when buildPanel cannot decode the step JSON. Margins are in PDF user-space
   * units, and fontSize is in points.
   */
  final case class Info(
    template: String = "Page ${#} of ${##}",
    font: String = "Helvetica",
    fontSize: Int = 10,
    leftMargin: Int = 32,
    rightMargin: Int = 32,
    bottomMargin: Int = 32,
    align: Int = Align.Center
  )

  val FontChoices = List(
    SelectChoice("Courier",           Json.fromString("Courier")),
    SelectChoice("Courier Bold",      Json.fromString("Courier Bold")),
    SelectChoice("Helvetica",         Json.fromString("Helvetica")),
    SelectChoice("Helvetica Bold",    Json.fromString("Helvetica Bold")),
    SelectChoice("Times Roman",       Json.fromString("Times Roman")),
    SelectChoice("Times Roman Bold",  Json.fromString("Times Roman Bold"))
  )

  val AlignChoices = List(
    SelectChoice("Left",   Json.fromInt(Align.Left)),
    SelectChoice("Centre", Json.fromInt(Align.Center)),
    SelectChoice("Right",  Json.fromInt(Align.Right))
  )

  val FontSizeChoices = List(7, 8, 9, 10, 11, 12).map(i => SelectChoice(s"${i}pt", Json.fromInt(i)))

  /**
   * A JSON decoding failure becomes a BuildError. On success, run is partially applied to the
   * decoded Info to form the flow.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Falls back to default settings when decoding fails, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val template     = text  ("template",     "Template",       info.template)
    val font         = select("font",         "Font",           Json.fromString(info.font), FontChoices)
    val fontSize     = select("fontSize",     "Font Size",      Json.fromInt(info.fontSize), FontSizeChoices)
    val leftMargin   = integer("leftMargin",   "Left Margin",    info.leftMargin)
    val rightMargin  = integer("rightMargin",  "Right Margin",   info.rightMargin)
    val bottomMargin = integer("bottomMargin", "Bottom Margin",  info.bottomMargin)
    val align        = select("align",        "Alignment",      Json.fromInt(info.align), AlignChoices)

    Task(
      Panel(
        List(
          template,
          font,
          fontSize,
          leftMargin,
          rightMargin,
          bottomMargin,
          align
        )
      )
    )
  }

  /**
   * Returns the circe decoding message as Left. Otherwise the step's json is replaced with the
   * re-encoded Info.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(
        df  => df.message,
        info => step.copy(json = info.asJson)
      )
    )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(setPageNumbers(info))

  /**
   * Records without a "bytes" binary are returned unchanged. ARM closes the loaded document after
   * it has been saved.
   */
  def setPageNumbers(info: Info)(doc: ETLRecord): ETLRecord =
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) => ARM.run { arm =>
        val document = arm.manage(PdfCategory.loadDocument(bytes))
        addNumbering(document, info, doc)
        val baos = new ByteArrayOutputStream()
        document.save(baos)
        doc.updated("bytes" -> baos.toByteArray)
      }
      case None => doc
    }

  def addNumbering(pdf: PDDocument, info: Info, doc: ETLRecord): Unit = {
    val pageCount = pdf.getNumberOfPages
    val font = this.font(info)

    // "start" is the number of the first page, and an Int64 value is truncated with toInt. With
    // start 5 and three pages, the pages read 5, 6 and 7 while ${##} stays 3.
    val start = doc.get[org.bson.BsonValue]("start") match {
      case Some(n: BsonInt32) => n.getValue
      case Some(n: BsonInt64) => n.getValue.toInt
      case _ => 1
    }

    for (zeroBased <- 0 until pageCount) {
      val pageNumber = zeroBased + start
      val page = pdf.getPage(zeroBased)
      log.info(s"art width=${page.getArtBox.getWidth} full = ${page.getMediaBox.getWidth}")
      // Appends to the page's existing content with compression on and no graphics-state reset, so
      // the number is drawn over what is already there.
      val contentStream = new PDPageContentStream(
        pdf, page, PDPageContentStream.AppendMode.APPEND, true, false
      )
      contentStream.beginText()
      contentStream.setFont(font, info.fontSize)

      val pageSize = page.getMediaBox
      val x = pageSize.getLowerLeftX
      val y = pageSize.getLowerLeftY

      // ${#} is the current page number, ${##} the total page count
      val template = Template(info.template.replace("${#}", s"$pageNumber")
                                           .replace("${##}", s"$pageCount"))

      def lookup(s: String): Option[String] = BsonETL.get(doc, s).map(BsonUtils.asString)

      val text = template.substitute(lookup)

      // Type 1 glyph widths are in thousandths of the font size. A raw width of 2000 at 10pt gives
      // 20 units.
      val textWidth = font.getStringWidth(text) / 1000 * info.fontSize
      val xOffset: Float = info.align match {
        case Align.Left   => info.leftMargin
        case Align.Right  => pageSize.getWidth - textWidth - info.rightMargin
        // On a 612-wide page with 20-wide text and margins of 32, x is 32 + (612 − 20 − 64) / 2 =
        // 296.
        case Align.Center => info.leftMargin + (pageSize.getWidth - textWidth - info.leftMargin - info.rightMargin) / 2
        case _            => 0
      }

      // Offsets are measured from the media box's lower-left corner, so pages whose origin is not
      // zero are still handled.
      contentStream.newLineAtOffset(x + xOffset, y + info.bottomMargin)
      contentStream.showText(text)
      contentStream.endText()
      contentStream.close()
    }
  }

  /**
   * Any unrecognised font name falls back to Helvetica.
   */
  def font(info: Info): PDType1Font = info.font match {
    case "Courier"         => Courier
    case "Courier Bold"    => CourierBold
    case "Helvetica"       => Helvetica
    case "Helvetica Bold"  => HelveticaBold
    case "Times Roman"     => TimesRoman
    case "Times Roman Bold"=> TimesRomanBold
    case _                 => Helvetica
  }
}
