/*
 * Combines the PDF bytes of incoming records into one PDF. run folds the stream into a Merge,
 * which registers each non-empty PDF with one shared PDFMergerUtility and counts it; buildResult
 * then merges in memory and emits the document with its count.
 */
package ambience.etl.pdf

import ambience.etl.Builder.Context
import ambience.etl._
import monix.reactive.Observable
import org.apache.pdfbox.io.{IOUtils, RandomAccessReadBuffer}
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.bson.{BsonBinary, BsonString}

import java.io.ByteArrayOutputStream

object Merge extends Builder {
  override val stepType: ETLStepType = ETLStepType("pdf.Merge")

  val MaxMemoryUse: Long = 100 * 1024 * 1024

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run)

  def run(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The fold emits only when the upstream completes, so the output is a single record; e.g. two
    // PDF records and one text record give mergeCount 2.
    from.foldLeft(Merge(new PDFMergerUtility, 0)) { (m, doc) =>
      getPdfBytes(doc)
        .map(m.addSource)
        .getOrElse(m)
    }.map(buildResult)

  def buildResult(m: Merge): ETLRecord = {
    import org.mongodb.scala.bson._

    val baos = new ByteArrayOutputStream
    // The destination must be set before mergeDocuments, which writes the merged bytes into baos.
    m.utility.setDestinationStream(baos)
    m.utility.mergeDocuments(IOUtils.createMemoryOnlyStreamCache)
    ETLRecord("mergeCount" -> m.count, "bytes" -> baos.toByteArray, "mimeType" -> "application/pdf")
  }

  // Only records whose mime type is PDF contribute their bytes
  def getPdfBytes(doc: ETLRecord): Option[Array[Byte]] =
    for {
      bytes <- doc.get[BsonBinary]("bytes").map(_.getData)
      mimeType <- doc.get[BsonString]("mimeType").map(_.getValue)
      if mimeType == "application/pdf"
    } yield bytes
  
  final case class Merge(utility: PDFMergerUtility, count: Int = 0) {
    /**
     * Mutates the shared utility and returns a copy whose count is raised by one; empty arrays are
     * neither added nor counted.
     */
    def addSource(bytes: Array[Byte]): Merge = {
      if (bytes.length > 0) {
        utility.addSource(new RandomAccessReadBuffer(bytes))
        Merge(utility, count + 1)
      } else {
        this
      }
    }
  }
}
