/*
 * Holds shared instances of six standard Type 1 PDF fonts, regular and bold Courier, Helvetica and
 * Times, each created once when the object is first used.
 */
package ambience.etl.pdf

import org.apache.pdfbox.pdmodel.font.{PDType1Font, Standard14Fonts}

object PdfFont {
  val Courier = new PDType1Font(Standard14Fonts.FontName.COURIER)
  val CourierBold = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD)
  val Helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA)
  val HelveticaBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
  val TimesRoman = new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN)
  val TimesRomanBold = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD)
}
