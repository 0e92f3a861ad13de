/*
 * Turns a stream of ETL records into one XLSX workbook and emits a single record holding the
 * workbook bytes, its MIME type and a row count. Settings (sheet name, header flag,
 * newline-separated column paths) come from the step's JSON merged over defaults, and the same
 * three fields are edited through the panel methods. build decodes those settings and returns run,
 * which folds each incoming record into one sheet row, reading every cell by column path plus an
 * optional per-cell format and style. Cell styles are cached per workbook, and the file is written
 * only after the upstream stream completes.
 */
package ambience.etl.xlsx

import java.awt.Color
import java.io.ByteArrayOutputStream
import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}
import java.time.format.DateTimeFormatter

import scala.collection.mutable
import scala.util.Try
import scala.util.matching.Regex

import cats.implicits._

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.util.WebColor
import com.alvator.arch.{LogMessage, LoggingHelper2, MimeTypes}
import com.alvator.arch.LogMessage.{None => _, _}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.xssf.usermodel._
import org.bson.{BsonBoolean, BsonDateTime, BsonDecimal128, BsonDocument, BsonDouble, BsonInt32, BsonInt64, BsonString, BsonValue}
import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.collection.immutable.Document

object XlsxWriter extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("xlsx.Writer")

  val IsoLocalDate = DateTimeFormatter.ISO_LOCAL_DATE

  /**
   * Matched against a string whose spaces expandRGB has already removed; component range is not
   * checked here, so an out-of-range number only fails later in the Color constructor.
   */
  val RGB: Regex = """rgb\(([0-9]+),([0-9]+),([0-9]+)\)""".r

  final case class Info(sheet: String = "Sheet 1", writeHeader: Boolean = true, columns: String = "")
  val InfoJson = Info().asJson
  final case class StyleInfo(format: Option[String], bg: Option[String], fg: Option[String])

  final case class XlsxContext(wb: XSSFWorkbook, df: XSSFDataFormat, sheet: XSSFSheet) {
    /**
     * One style per distinct format and colour combination, so repeated combinations reuse a
     * single workbook style; it is seeded so cells with neither format nor style share one plain
     * style.
     */
    private val cellStyles = new mutable.HashMap[StyleInfo, XSSFCellStyle]
    cellStyles.put(StyleInfo(None, None, None), wb.createCellStyle())

    def getCellStyle(si: StyleInfo): XSSFCellStyle =
      cellStyles.getOrElseUpdate(si, buildStyle(si))

    /**
     * A colour string that cannot be parsed is skipped without error, leaving no fill or the
     * default font colour.
     */
    def buildStyle(si: StyleInfo): XSSFCellStyle = {
      val cellStyle = wb.createCellStyle()

      for (fmt <- si.format) {
        val dfIdx = df.getFormat(fmt)
        cellStyle.setDataFormat(dfIdx)
      }
      for (
        bg    <- si.bg;
        color <- buildColor(wb, bg)
      ) {
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND)
        cellStyle.setFillForegroundColor(color)
      }
      for (
        fg    <- si.fg;
        color <- buildColor(wb, fg)
      ) {
        // A new font is created per built style, so the style cache also bounds how many fonts the
        // workbook gets.
        val font = wb.createFont()
        font.setColor(color)
        cellStyle.setFont(font)
      }

      cellStyle
    }
  }

  def buildColor(wb: XSSFWorkbook, c: String): Option[XSSFColor] = {
    val indexedColorMap = wb.getStylesSource.getIndexedColors()
    if (c.startsWith("#"))
      // Three-digit shorthand is doubled per digit, e.g. "#0af" becomes "#00aaff"; a string
      // Color.decode rejects yields None.
      Try(Color.decode(if (c.length == 4) "#" + c.tail.flatMap(ch => s"$ch$ch") else c)).toOption
        .map(rgb => new XSSFColor(rgb, indexedColorMap))
    else if (c.startsWith("rgb("))
      expandRGB(c).map(rgb => new XSSFColor(rgb, indexedColorMap))
    else
      // Anything that is neither hex nor rgb() is looked up as a colour name.
      WebColor.lookupAWT(c).map(rgb => new XSSFColor(rgb, indexedColorMap))
  }

  /**
   * For example "rgb(255, 0, 10)" becomes "rgb(255,0,10)" and gives Color(255,0,10);
   * "rgb(300,0,0)" makes the constructor throw, which Try turns into None.
   */
  def expandRGB(rgb: String): Option[Color] = rgb.replace(" ", "") match {
    case RGB(red, green, blue) => Try(new Color (red.toInt, green.toInt, blue.toInt)).toOption
    case _                     => None
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Merging over the defaults lets stored step JSON omit fields, while any field it does contain
    // wins.
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    val sheetField   = PanelItem.text("sheet", "Sheet", info.sheet)
    val headerField  = PanelItem.checkbox("writeHeader", "Write Header", info.writeHeader)
    val columnsField = PanelItem.textArea("columns", "Columns", info.columns, 10)
    Task(Panel(List(sheetField, headerField, columnsField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // The submitted form JSON is decoded as given, not merged over defaults; a decoding failure
      // becomes Left with its message.
      results.as[Info].bimap(
        err => err.message,
        info => {
          val json = info.asJson
          step.copy(json = json)
        }
      )
    }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // Unlike buildPanel, an undecodable configuration here is reported as a build error instead of
    // falling back to defaults.
    json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info)
    )
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    StepContext.withStepContext[ETLRecord](cxt, stepType) { stepCxt => runInStepContext(stepCxt, info, from) }

  def runInStepContext(stepCxt: StepContext, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val columns = getColumns(info.columns)

    val wb                 = new XSSFWorkbook()
    // An empty sheet name is replaced because the workbook needs a named sheet.
    val sheetName          = if (info.sheet.isEmpty) "Sheet 1" else info.sheet
    val sheet: XSSFSheet   = wb.createSheet(sheetName)
    val df: XSSFDataFormat = wb.createDataFormat()
    val xlsxContext        = XlsxContext(wb, df, sheet)
    if (info.writeHeader) writeHeader(xlsxContext, columns)

    // data rows start below the header row, if there is one
    val totalRows = from.foldLeft(if (info.writeHeader) 1 else 0)(
      (rowIdx, doc) => {
        stepCxt.debug(s"Creating row $rowIdx")

        val dataRow = sheet.createRow(rowIdx)
        for ((label, idx) <- columns.zipWithIndex) {
          val cell = dataRow.createCell(idx)

          val value = getValue(rowIdx, doc, label)
          // A missing value is logged at debug level and the cell stays blank, but it still gets
          // its style below.
          value.left.foreach(stepCxt.log)
          setCellValue(xlsxContext, cell, value.toOption, getFormat(doc, label),getStyle(doc, label))
        }
        // The fold's result is the next free row index, e.g. a header plus three records fill rows
        // 1 to 3 and end at 4.
        rowIdx + 1
      }
    )
    // The fold emits once the source completes, so sizing and writing happen once with every row
    // present.
    totalRows.map { rowCount =>
        for (i <- columns.indices) {
          sheet.autoSizeColumn(i)
        }
        val baos = new ByteArrayOutputStream
        wb.write(baos)
        // Closing comes after write because the bytes must be serialised before the workbook is
        // released.
        wb.close()

        // rowCount counts the header row too when one was written.
        handleResult(info, baos.toByteArray, rowCount)
      }
  }

  def getValue(rowIdx: Int, doc: Document, label: String): Either[LogMessage, BsonValue] =
    BsonETL.get(doc, label) match {
      case Some(value) => Right(value)
      case None        => Left(Debug(s"No value for $label in row $rowIdx"))
    }

  /**
   * Per-row formats sit under a parallel subdocument, e.g. column "price" reads
   * "xlsxFormat.price".
   */
  def getFormat(doc: Document, label: String): Option[BsonValue] = BsonETL.get(doc, "xlsxFormat." + label)

  def getStyle(doc: Document, label: String): Option[BsonValue] = BsonETL.get(doc, "xlsxStyle." + label)

  def handleResult(info: Info, bytes: Array[Byte], rowCount: Int): ETLRecord =
    ETLRecord(
      "bytes"    -> BsonBinary(bytes),
      "mimeType" -> org.mongodb.scala.bson.BsonString(MimeTypes.XLSX.value),
      "rowCount" -> org.mongodb.scala.bson.BsonInt32(rowCount)
    )

  def getColumns(columns: String): List[String] =
    // Surrounding whitespace and blank lines are dropped, so "a\n\n b " gives List("a", "b").
    columns.split("\n").map(_.trim).filter(_.nonEmpty).toList

  def getHeaderStyle(wb: XSSFWorkbook): XSSFCellStyle = {
    val hs = wb.createCellStyle()
    val font = wb.createFont()
    font.setBold(true)
    hs.setFont(font)
    hs
  }

  def writeHeader(xlsxContext: XlsxContext, columns: List[String]): Unit = {
    val headerStyle = getHeaderStyle(xlsxContext.wb)
    val headerRow = xlsxContext.sheet.createRow(0)
    for ((label, idx) <- columns.zipWithIndex) {
      val cell = headerRow.createCell(idx)
      cell.setCellValue(label)
      cell.setCellStyle(headerStyle)
    }
  }

  def setCellValue(
    xlsxContext: XlsxContext,
    cell:        XSSFCell,
    optValue:    Option[BsonValue],
    optFormat:   Option[BsonValue],
    optStyle:    Option[BsonValue]
  ): Unit = {
    // Date detection only looks at the format string; the value's own type does not matter.
    val isDate = optFormat.exists(isDateFormat)
    optValue.foreach(v => setCellValue(cell, isDate, v))

    val optF = optFormat match {
      // An empty format string counts as no format, so such cells share the plain style.
      case Some(v: BsonString) => opts(v.getValue)
      case _                   => None
    }
    val optS = optStyle match {
      case Some(v: BsonDocument) => Some(Document(v))
      case _                     => None
    }
    // CSS-like keys are read; a non-string value under either key is ignored.
    val optBG = optS.flatMap(_.get[BsonString]("background-color")).map(_.getValue)
    val optFG = optS.flatMap(_.get[BsonString]("color")).map(_.getValue)

    // The style is applied even when the value is missing.
    setCellStyle(xlsxContext, cell, StyleInfo(optF, optBG, optFG))
  }

  def opts(s: String): Option[String] = if (s.nonEmpty) Some(s) else None

  def setCellValue(cell: XSSFCell, isDate: Boolean, value: BsonValue): Unit = value match {
    case value: BsonString =>
      if (isDate) {
        // Only ISO strings such as "2020-01-31" become dates (at midnight); any other string stays
        // text.
        maybeParse(value.getValue) match {
          case Some(localDate) => cell.setCellValue(localDate.atStartOfDay())
          case None            => cell.setCellValue(value.getValue)
        }
      } else cell.setCellValue(value.getValue)
    case value: BsonInt32 =>
      cell.setCellValue(value.getValue.toDouble)
    case value: BsonInt64 =>
      // Both branches store a double, since numeric cells hold doubles.
      if (value.getValue.isValidInt) cell.setCellValue(value.getValue.toInt.toDouble)
      else cell.setCellValue(value.getValue.toDouble)
    case value: BsonDouble =>
      cell.setCellValue(value.getValue)
    case value: BsonBoolean =>
      cell.setCellValue(value.getValue)
    case value: BsonDecimal128 =>
      cell.setCellValue(value.doubleValue())
    case value: BsonDateTime =>
      val instant = Instant.ofEpochMilli(value.getValue)
      // Epoch milliseconds are shown as local time in the JVM's default zone.
      cell.setCellValue(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()))
    case _ =>
      // Unsupported types leave the cell empty apart from its style.
      log.info(s"Bson Type ${value.getBsonType} not supported as a cell value")
  }

  def setCellStyle(
    xlsxContext: XlsxContext,
    cell:        XSSFCell,
    si:          StyleInfo
  ): Unit = {
    cell.setCellStyle(xlsxContext.getCellStyle(si))
  }

  def style(styleDoc: Document, key: String): Option[String] =
    styleDoc.get[BsonString](key).map(_.getValue)

  def isDateFormat(v: BsonValue): Boolean = v match {
    case s: BsonString => isDateFormat(s.getValue)
    case _             => false
  }

  /**
   * Case-sensitive: "yyyy-MM-dd" and "d/m" count as dates, while "0.00" and "DD" do not.
   */
  def isDateFormat(s: String): Boolean = s.contains("d") || s.contains("M") || s.contains("y")

  def maybeParse(source: String): Option[LocalDate] =
    // A non-ISO string gives None, not an exception.
    Try(LocalDate.parse(source, IsoLocalDate)).toOption
}
