/*
 * Reads XLSX workbooks named by incoming records and emits one record per spreadsheet row, keeping
 * rich-text formatting runs of string cells. Each incoming record is decoded into an
 * XlsxDefinition, its file is checked against the allowed directories and opened, and it is
 * decrypted first when a password is set. Header rows are merged into field names, and rows from
 * startRow onward become documents. Those documents are layered onto an optional base record and
 * passed through XlsxRichToHtml. The panel methods read and save the step's Info settings in the
 * step JSON.
 */
package ambience
package etl
package xlsx

import etl.serverui._

import ambience.panel.Panel
import cats.implicits._
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.poifs.crypt.EncryptionInfo
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.usermodel._
import org.bson.{BsonDateTime, BsonDouble, BsonValue}
import org.mongodb.scala.bson._

import java.io.{File, IOException, InputStream}
import scala.jdk.CollectionConverters._
import scala.util.Try

object XlsxRichReader extends PanelBuilder with com.alvator.arch.LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("xlsx.RichReader")

  /**
   * Step settings kept in the step JSON; keys that are absent take these defaults.
   */
  final case class Info(htmlFields: String = "", urlRegex: String = XlsxRichToHtml.URLRegexStr)
  val InfoJson = Info().asJson

  final case class XlsxRecordDef(doc: ETLRecord, xdef: XlsxDefinition)
  final case class Header(names: List[String]) {
    def mergeWith(h2: Header): Header = {
      // Joins two header rows column by column with a space, and keeps the extra columns of the
      // longer row; for example ["A","B","C"] merged with ["x","y"] gives ["A x","B y","C"].
      if (this.names.isEmpty) h2
      else if (h2.names.isEmpty) this
      else {
        val common  = this.names.zip(h2.names).map { case (a, b) => s"$a $b" }
        if (this.names.length == h2.names.length)
          Header(common)
        else
          Header(common ++ this.names.drop(h2.names.length) ++ h2.names.drop(this.names.length))
      }
    }
  }
  final case class XlsxStream(xlsxDef: XlsxDefinition, workbook: XSSFWorkbook)
  /**
   * Pairs each row document with the base record decoded from the same definition, if there is
   * one.
   */
  final case class Record(optBase: Option[ETLRecord], actual: ETLRecord)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // JSON that fails to decode falls back to default settings instead of failing the panel.
    val info = json.as[Info].toOption.getOrElse(Info())
    val htmlFields = PanelItem.text("htmlFields", "Html Fields", info.htmlFields)
    val urlRegexField =  PanelItem.text("urlRegex", "URL Regex", info.urlRegex)
    Task(Panel(List(htmlFields, urlRegexField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure becomes a Left holding its message; success replaces the step's JSON with
    // the re-encoded settings.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  val getDef: Flow[ETLRecord, XlsxRecordDef] = _.flatMap{ (doc: ETLRecord) =>
    val json = BsonExtractJson.toJson(doc.toBsonDocument)
    // Defaults are merged first so that fields missing from the record take default values, while
    // fields present in the record override them.
    XlsxDefinition.XlsxDefinitionJson.deepMerge(json).as[XlsxDefinition] match {
      case Right(xdef) => Observable.now(XlsxRecordDef(doc, xdef))
      case Left(err) => Observable.raiseError(new ETLJsonParsingException("Can't read XlsxDefinition", json, err))
    }
  }

  val defToStream: Flow[XlsxRecordDef, XlsxStream] = _.flatMap{ (xlsxDef: XlsxRecordDef) =>
    val url = ETLURL(xlsxDef.doc, xlsxDef.xdef.url)
    // forall makes URLs without a local file pass; only local files are checked against the
    // readable roots.
    val readable = url.optFile.forall(canRead)
    if (!readable)
      Observable.raiseError(new IOException(s"XlsxRichReader reading from ${xlsxDef.xdef.url} disallowed (see elixir.data.xlsx.readable)"))
    else {
      val in: InputStream = url.openStream()
      if (xlsxDef.xdef.password.nonEmpty) {
        val fs      = new POIFSFileSystem(in)
        val encInfo = new EncryptionInfo(fs)
        val dec     = encInfo.getDecryptor
        dec.verifyPassword(com.alvator.arch.Crypt.encPrefixDecrypt(xlsxDef.xdef.password))
        val dataStream = dec.getDataStream(fs)
        val wb = new XSSFWorkbook(dataStream)
        // The cleanup runs whenever this observable terminates, and each close is wrapped in Try
        // so one failing close does not skip the others.
        Observable.now(XlsxStream(xlsxDef.xdef, wb)).guarantee{
          Task{
            Try(wb.close())
            Try(dataStream.close())
            Try(in.close())
          }
        }
      } else {
        val wb = new XSSFWorkbook(in)
        Observable.now(XlsxStream(xlsxDef.xdef, wb)).guarantee(Task(Try(wb.close())).void)
      }
    }
  }

  val streamToRecord: Flow[XlsxStream, Record] = _.flatMap{ (in: XlsxStream) =>
    // A base that cannot be parsed into an ETLRecord is dropped, and rows are then emitted without
    // a base.
    val optBase = Try(ETLRecord(in.xlsxDef.base.noSpaces)).toOption

    val it: Iterator[Document] =
      // A blank sheet name reads every sheet and tags each row with a "sheet" field; a named sheet
      // that does not exist yields no rows.
      if (in.xlsxDef.sheet.trim.isEmpty)
        in.workbook.sheetIterator.asScala.collect { case s: XSSFSheet => s }.flatMap{ sheet =>
          val headers = in.xlsxDef.headerRows.map(buildHeader(sheet, _))
          // With headerRows [1,2], row 1 ["Name","Name"] and row 2 ["first","last"] give the
          // fields ["Name first","Name last"].
          val header = headers.foldLeft(Header(Nil))((x1, x2) => x1.mergeWith(x2))
          buildRows(sheet, in.xlsxDef.startRow, header, Some(sheet.getSheetName)).iterator
        }
      else
        Option(in.workbook.getSheet(in.xlsxDef.sheet)).map{ sheet =>
          val headers = in.xlsxDef.headerRows.map(buildHeader(sheet, _))
          val header = headers.foldLeft(Header(Nil))((x1, x2) => x1.mergeWith(x2))
          buildRows(sheet, in.xlsxDef.startRow, header, None).iterator
        }.getOrElse(Iterator.empty)

    // Wrapping the iterator in a Task defers the sheet reading until the observable is subscribed.
    Observable.fromIterator(Task(it)).map{ doc => Record(optBase, doc) }
  }

  val setBase: Flow[Record, ETLRecord] = _.map{ rec =>
    rec.optBase match {
      // Row fields are combined onto the base record with ++.
      case Some(base) => base ++ rec.actual
      case None => rec.actual
    }
  }

  def richtextToHtml(info: Info): Flow[ETLRecord, ETLRecord] = _.map{ rec =>
    XlsxRichToHtml(info)(rec)
  }

  def pipeline(cxt: Builder.Context)(info: Info): Observable[ETLRecord] => Observable[ETLRecord] =
    // The order matters: each stage consumes the type the previous one produces.
    getDef andThen defToStream andThen streamToRecord andThen setBase andThen richtextToHtml(info)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // Defaults are merged before decoding, and a decoding error is turned into a BuildError for
    // this step.
    json.as[Info].bimap(err => error(step, err), info => pipeline(cxt)(info))
  }

  def buildHeader(sheet: XSSFSheet, i: Int): Header =
    // Header row numbers are 1-based, so row i is read at index i-1; a missing row gives an empty
    // header.
    Option(sheet.getRow(i - 1)).map(row => Header(headerText(row, 0).toList)).getOrElse(Header(Nil))

  /**
   * Names are read from column 0 rightwards and stop at the first missing cell, so a gap in the
   * header ends it.
   */
  def headerText(row: XSSFRow, col: Int): LazyList[String] =
    Option(row.getCell(col)) match {
      case Some(cell) => LazyList.cons(safeFieldName(getString(cell)), headerText(row, col + 1))
      case None => LazyList.empty
    }

  /**
   * Rows are produced lazily from startRow and end at the first row the sheet does not have.
   */
  def buildRows(sheet: XSSFSheet, i: Int, header: Header, optSheetName: Option[String]): LazyList[Document] =
    buildRow(sheet, i, header, optSheetName) match {
      case Some(doc) => LazyList.cons(doc, buildRows(sheet, i + 1, header, optSheetName))
      case None => LazyList.empty
    }

  def buildRow(sheet: XSSFSheet, i: Int, header: Header, optSheetName: Option[String]): Option[Document] = {
    val doc = new BsonDocument()
    Option(sheet.getRow(i - 1)).map { row =>
      // Only columns that have a header name are read, and cells beyond the header are ignored;
      // with duplicate names, the later column's value replaces the earlier one.
      header.names.zipWithIndex.foreach { case (h, idx) =>
        doc.append(h, cellValue(row, idx))
      }
      optSheetName.foreach(s => doc.append("sheet", new BsonString(s)))
      Document(doc)
    }
  }

  def cellValue(row: XSSFRow, col: Int): BsonValue =
    // With CREATE_NULL_AS_BLANK a missing cell comes back as a blank cell, which getValue maps to
    // an empty string.
    Option(row.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) match {
      case Some(cell) => getValue(cell)
      case None => BsonUtils.Null()
    }

  def getString(cell: XSSFCell): String = {
    // String cells give their plain text here, not the rich document that readRich builds, which
    // keeps header names as simple strings.
    if (CellType.STRING == cell.getCellType) cell.getStringCellValue else BsonUtils.asString(getValue(cell))
  }

  /**
   * Any exception while reading a cell is logged with the cell address and yields a BSON null.
   */
  def getValue(cell: XSSFCell): BsonValue = Try {
    cell.getCellType match {
      case CellType.BLANK   => new BsonString("")
      case CellType.BOOLEAN => new BsonBoolean(cell.getBooleanCellValue)
      case CellType.ERROR   => BsonUtils.Null()
      case CellType.FORMULA =>
        // Try the numeric result first, falling back to the string result
        val numericValue = Try{new BsonDouble(cell.getNumericCellValue)}.toOption
        numericValue.getOrElse(new BsonString(cell.getStringCellValue))
      case CellType.NUMERIC =>
        // Date-formatted numeric cells become BsonDateTime values in epoch milliseconds; other
        // numbers become doubles.
        if (DateUtil.isCellDateFormatted(cell))
          new BsonDateTime(cell.getDateCellValue.getTime)
        else
          new BsonDouble(cell.getNumericCellValue)
      case CellType.STRING => readRich(cell)
      case CellType._NONE  => BsonUtils.Null()
      case null            => BsonUtils.Null()
    }
  }.getOrElse{
    log.warn(s"Can't read cell ${cell.getAddress}")
    BsonUtils.Null()
  }

  /**
   * Builds {value, runs}, where each run holds begin, length, font, bold, italic and underline;
   * unformatted text "Hello" gives one run with begin 0 and length 5, using the cell style's font.
   */
  def readRich(cell: XSSFCell): BsonDocument = {
    val txt = cell.getRichStringCellValue
    if (txt.hasFormatting) {
      val frs: Seq[BsonDocument] = for { fmtIdx <- 0 until txt.numFormattingRuns } yield {
        val begin: Int = txt.getIndexOfFormattingRun(fmtIdx)
        // A run without its own font falls back to the cell style's font.
        val font: XSSFFont = Option(txt.getFontOfFormattingRun(fmtIdx)).getOrElse(cell.getCellStyle.getFont)
        val length = txt.getLengthOfFormattingRun(fmtIdx)
        val fr = BsonDocument("begin" -> BsonInt32(begin), "length" -> BsonInt32(length))
        addFontInfo(fr, font)
        fr
      }
      BsonDocument("value" -> BsonString(txt.getString), "runs" -> BsonArray.fromIterable(frs))
    } else {
      val font = cell.getCellStyle.getFont
      val fr   = BsonDocument("begin" -> BsonInt32(0), "length" -> BsonInt32(txt.length))
      addFontInfo(fr, font)
      BsonDocument("value" -> BsonString(txt.getString), "runs" -> BsonArray.fromIterable(List(fr)))
    }
  }

  def addFontInfo(doc: BsonDocument, font: Font): Unit = {
    doc.append("font", BsonString(font.getFontName))
    doc.append("bold", BsonBoolean(font.getBold))
    doc.append("italic", BsonBoolean(font.getItalic))
    doc.append("underline", BsonInt32(font.getUnderline))
  }

  def canRead(f: File): Boolean = {
    // The file must lie under one of the XLSXReadable roots; on a mismatch the path and every root
    // are logged.
    val ret = XlsxCategory.XLSXReadable.exists(base => com.alvator.arch.enrichFile(f).isChildOf(base))
    if (!ret) {
      log.info("canRead: " + f.getAbsolutePath)
      log.info("Does not match:\n" + XlsxCategory.XLSXReadable.map(_.getAbsolutePath).mkString("\n"))
    }
    ret
  }

  /**
   * Escapes characters that MongoDB field names restrict: each leading "$" is replaced
   * recursively, then dots are replaced, so "$$a.b" becomes "<dollar><dollar>a<dot>b".
   */
  def safeFieldName(s: String): String =
    (if (s.startsWith("$")) "<dollar>" + safeFieldName(s.stripPrefix("$")) else s).replace(".", "<dot>")
}
