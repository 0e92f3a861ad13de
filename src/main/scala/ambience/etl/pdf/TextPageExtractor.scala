package ambience.etl.pdf

import ambience.etl.Builder.Context
import ambience.etl.pdf.PdfCategory.loadDocument
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import monix.reactive.Observable
import org.apache.pdfbox.text.PDFTextStripper
import org.bson.BsonBinary
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonInt32}

/** Converts a PDF file to plain text, interpreting all its pages in turn, and splitting the text into lines. Each line
  * becomes an entry of the `lines` array. An empty PDF file yields an empty `lines` array. The builder works with any
  * PDF, be it text-based or image-based, yet the latter type will require applying OCR first to yield any valuable
  * textual information. The documents are sent downstream taking the following form:
  * {{{
  *   {
  *      // ETLRecord
  *      …
  *      "lines": [
  *          {"page": 1, "line": 1, "text": "John Doe"},
  *          {"page": 1, "line": 2, "text": "Curriculum Vitae"},
  *          {"page": 2, "line": 1, "text": "2002-2005 PhD. MIT"}
  *      ]
  *   }
  * }}}
  * If there is no binary content in input, the incoming document is passed unchanged downstream.
  *
  * {{{
  *   {
  *      "_id" : MyId(0b0c92c8b6380ca9aae87d840f7409cd4b00000001671d8bae),
  *      "sha256" : "0b0c92c8b6380ca9aae87d840f7409cd4b670d8bae232fb34f4a3e3c6c8082ee",
  *      "content_type" : "image/jpeg",
  *      …
  *   }
  * }}}
  * Here is the step JSON definition:
  * {{{ { "type": "pdf.TextPageExtractor" } }}}
  * @groupname Build Build methods
  * @groupprio Build 0
  */
object TextPageExtractor extends Builder {

  /** Type of steps built by this builder: `"pdf.TextPageExtractor"`. */
  val stepType: ETLStepType = ETLStepType("pdf.TextPageExtractor")

  /** Custom marker we place at the end of each page with text, letting us split the text by page and identify page
    * numbers.
    */
  val PageEndMarker: String = "<elx-page-end>"

  /** Takes a stream of PDF documents, and extracts the text line by line from all pages of the PDF content.
    * @group Build
    */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Each record yields exactly one record downstream, so flatMap keeps the stream one-to-one.
    Right { _.flatMap(toText) }

  /** Opens one PDF document and extracts its textual information.
    */
  def toText(doc: ETLRecord): Observable[ETLRecord] =
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) =>
        val document = loadDocument(bytes)
        val stripper = new PDFTextStripper()

        /* Mark the end of each page so that the text can be split by page. */
        stripper.setPageEnd(PageEndMarker)
        // Orders text by position on the page rather than by content-stream order, so lines come
        // out in reading order.
        stripper.setSortByPosition(true)

        val pdfFileInText =
          try stripper.getText(document)
          finally document.close()

        /* We chop the final marker to avoid having a blank entry at the end, and split by page. */
        val pageTexts = pdfFileInText.stripSuffix(PageEndMarker).split(PageEndMarker)

        // Blank pages still count toward numbering, so the third chunk is always page 3. An empty
        // string splits into one blank chunk, which adds no lines.
        val lines = pageTexts.zipWithIndex.flatMap { case (page, pageIdx) =>
          val pageNo = BsonInt32(pageIdx + 1)
          page
            .split("\\r?\\n")
            .filter(_.trim.nonEmpty)
            .zipWithIndex
            .map { case (line, lineIdx) =>
              BsonDocument(
                "page" -> pageNo,
                "line" -> BsonInt32(lineIdx + 1),
                "text" -> line.trim
              )
            }
        }

        // The raw bytes are replaced by the extracted lines, so later steps no longer carry the
        // binary.
        Observable.now(doc - "bytes" + ("lines" -> BsonArray.fromIterable(lines)))

      // Records without bytes pass through untouched.
      case None =>
        Observable.now(doc)
    }

}
