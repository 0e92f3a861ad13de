/*
 * Resolves either a literal area reference prefixed with "=" or a workbook defined name into its
 * covered cells, checked against Excel 2007 limits.
 */
package ambience.etl.xlsx

import org.apache.poi.ss.SpreadsheetVersion
import org.apache.poi.ss.util.AreaReference
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.util.Try

object RangeBuilder:

  def getRange(
    wb:        XSSFWorkbook,
    rangeName: String
  ): Option[Range] =
    if rangeName.startsWith("=") then buildRange(rangeName.substring(1))
    else
      // An unknown name gives null, which becomes None.
      Option(wb.getName(rangeName)).flatMap(name => buildRange(name.getRefersToFormula))

  private def buildRange(name: String): Option[Range] =
    // Any parse failure of the reference yields None rather than an exception.
    Try(Range(AreaReference(name, SpreadsheetVersion.EXCEL2007).getAllReferencedCells.toList)).toOption
