/*
 * Turns each record's PDF bytes into text lines: the built flow passes every record through
 * toText, which loads the document, strips its text, closes it and swaps the bytes field for a
 * lines array.
 */
package ambience.etl.pdf

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import monix.reactive.Observable
import org.apache.pdfbox.text.PDFTextStripper
import org.bson.BsonBinary
import org.mongodb.scala.bson.{BsonArray, BsonString}

object TextExtractor extends Builder {

  val stepType = ETLStepType("pdf.TextExtractor")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    Right(_.flatMap(toText))
  }

  def toText(doc: ETLRecord): Observable[ETLRecord] = doc.get[BsonBinary]("bytes").map(_.getData) match {
    case Some(bytes) =>
      val document = PdfCategory.loadDocument(bytes)

      val stripper = new PDFTextStripper
      val pdfFileInText = try stripper.getText(document) finally document.close()
      // Splits on LF or CRLF and drops trailing empty strings, so "a\r\nb\n" gives ["a", "b"].
      val lines = pdfFileInText.split("\\r?\\n")

      // Replace the raw PDF bytes with its text, one array entry per line
      Observable.now(doc - "bytes" + ("lines" -> BsonArray.fromIterable(lines.map(BsonString(_)))))

    // Records without bytes pass through unchanged.
    case None => Observable.now(doc)
  }

}
