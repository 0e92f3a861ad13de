/*
 * Groups the PDF step builders into one category, derives the category definition from their step
 * types, registers each builder, and loads PDF bytes into documents.
 */
package ambience.etl.pdf

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument

object PdfCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(
    AddBookmark,
    AddPageLabels,
    AddPageNumbers,
    GetMetadata,
    GetPermissions,
    LockPdf,
    Merge,
    NestBookmarks,
    RenderPageToImage,
    RenderToImage,
    RenderToTIFF,
    SetProperties,
    TextExtractor,
    TextPageExtractor
  )

  lazy val definition = ETLStepCategory("Category.pdf", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)

  /**
   * The caller owns the returned document and must close it, as TextExtractor does in a finally
   * block.
   */
  def loadDocument(bytes: Array[Byte]): PDDocument = Loader.loadPDF(bytes)

}
