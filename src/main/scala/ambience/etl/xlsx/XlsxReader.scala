/*
 * Reads xlsx workbooks as an ETL step. Each incoming record is parsed into an XlsxDefinition, and
 * the file at its url is opened, being decrypted first when a password is set. Each data row of
 * the named sheet, or of every sheet when no name is given, then becomes a BSON document keyed by
 * header text. The flows run in the order getDef, defToStream, streamToRecord, setBase. Row
 * numbers in the definition are one-based and are reduced by one before POI lookups.
 */
package ambience.etl.xlsx

import ambience.etl.Builder.Context
import ambience.etl.xlsx.XlsxDefinition.XlsxDefinitionJson
import ambience.etl._
import com.alvator.arch.Crypt
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import com.alvator.mongodb.BsonUtils.Null
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.ss.usermodel.{Cell, CellType, DateUtil, Row}
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFRow, XSSFSheet, XSSFWorkbook}
import org.bson.BsonDocument
import org.bson.{BsonBoolean, BsonDateTime, BsonDouble, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.apache.poi.poifs.crypt.{EncryptionInfo, Decryptor}

import java.io.IOException
import scala.util.Try

object XlsxReader extends Builder with LoggingHelper2 {

  final case class XlsxRecordDef(doc: ETLRecord, xdef: XlsxDefinition)
  final case class Header(names: List[String]) {
    /**
     * Joins two header rows column by column with a space and keeps the surplus columns of the
     * longer one, so ["Name","Price"] merged with ["first","net","gross"] gives ["Name
     * first","Price net","gross"]; an empty side yields the other unchanged.
     */
    def mergeWith(h2: Header): Header =
      if (names.isEmpty) h2
      else if (h2.names.isEmpty) this
      else {
        val common = names.zip(h2.names).map { case (a, b) => s"$a $b"}
        if (names.length == h2.names.length) Header(common)
        else
          // At most one of these two drops is non-empty, because each drops as many names as the
          // other row holds.
          Header(common ++ names.drop(h2.names.length) ++ h2.names.drop(names.length))
      }
  }
  final case class XlsxStream(xlsxDef: XlsxDefinition, workbook: XSSFWorkbook)
  final case class Record(optBase: Option[ETLRecord], actual: ETLRecord)

  val getDef: Flow[ETLRecord, XlsxRecordDef] =
    _.flatMap { doc =>
      val json = BsonExtractJson.toJson(doc.toBsonDocument)
      // The record's JSON is deep-merged over the XlsxDefinitionJson defaults, so the record
      // supplies only the fields it wants to change; a decode failure fails the stream.
      XlsxDefinitionJson.deepMerge(json).as[XlsxDefinition] match {
        case Right(xdef) => Observable.now(XlsxRecordDef(doc, xdef))
        case Left(err) =>
          Observable.raiseError(ETLJsonParsingException("Can't read XlsxDefinition", json, err))
      }
    }

  val defToStream: Flow[XlsxRecordDef, XlsxStream] =
    _.flatMap { xlsxDef =>
      val url = ETLURL(xlsxDef.doc, xlsxDef.xdef.url)
      // Only sources that map to a local file are checked; when optFile is None, forall is true
      // and the read goes ahead.
      val readable = url.optFile.forall(canRead)
      if (!readable) {
        Observable.raiseError(new IOException(s"XlsxReader reading from ${xlsxDef.xdef.url} disallowed (see elixir.data.xlsx.readable)"))
      } else {
        val in = url.openStream()
        if (xlsxDef.xdef.password.nonEmpty) {
          val fs: POIFSFileSystem = new POIFSFileSystem(in)
          val encInfo: EncryptionInfo = new EncryptionInfo(fs)
          val dec: Decryptor = encInfo.getDecryptor
          // The stored password is decrypted with encPrefixDecrypt before it is handed to POI.
          dec.verifyPassword(Crypt.encPrefixDecrypt(xlsxDef.xdef.password))
          val dataStream = dec.getDataStream(fs)
          val wb: XSSFWorkbook = new XSSFWorkbook(dataStream)
          Observable
            .now(XlsxStream(xlsxDef.xdef, wb))
            .guarantee(Task {
              // Each close is wrapped in its own Try so that a failure in one still lets the later
              // ones run; they close in the reverse order of opening.
              Try(wb.close())
              Try(dataStream.close())
              Try(in.close())
            })
        } else {
          val wb = new XSSFWorkbook(in)
          Observable
            .now(XlsxStream(xlsxDef.xdef, wb))
            .guarantee(Task(Try(wb.close())).void)
        }
      }
    }

  val streamToRecord: Flow[XlsxStream, Record] =
    _.flatMap { in =>
      // A base that does not parse becomes None, and the rows are then emitted without base
      // fields.
      val optBase = Try(ETLRecord(in.xlsxDef.base.noSpaces)).toOption
      val it: Iterator[Document] =
        // A blank or whitespace-only sheet name selects every sheet, and only in that case does
        // each row get a "sheet" field naming its source.
        if (in.xlsxDef.sheet.trim.isEmpty) {
          import scala.jdk.CollectionConverters._
          in.workbook
            .sheetIterator()
            .asScala
            .collect { case sh: XSSFSheet => sh}
            .flatMap { sheet =>
              // Header rows are read separately for each sheet and folded from an empty header, so
              // a single header row is used as it stands.
              val headers = in.xlsxDef.headerRows.map(buildHeader(sheet, _))
              val header = headers.foldLeft(Header(Nil))(_ mergeWith _)
              buildRows(sheet, in.xlsxDef.startRow, header, Some(sheet.getSheetName)).iterator
            }
        } else {
          // A sheet name that does not exist yields no records rather than an error.
          Option(in.workbook.getSheet(in.xlsxDef.sheet))
            .map { sheet =>
              val headers = in.xlsxDef.headerRows.map(buildHeader(sheet, _))
              val header = headers.foldLeft(Header(Nil))(_ mergeWith _)
              buildRows(sheet, in.xlsxDef.startRow, header, None).iterator
            }
            .getOrElse(Iterator.empty)
        }
      Observable.fromIterator(Task(it)).map(Record(optBase, _))
    }

  val setBase: Flow[Record, ETLRecord] =
    _.map { rec =>
      rec.optBase match {
        // The row's fields are combined with the shared base record.
        case Some(base) => base ++ rec.actual
        case None => rec.actual
      }
    }

  val pipeline: Observable[ETLRecord] => Observable[ETLRecord] =
    getDef andThen defToStream andThen streamToRecord andThen setBase

  val stepType: ETLStepType = ETLStepType("xlsx.Reader")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(pipeline)

  def buildHeader(sheet: XSSFSheet, i: Int): Header =
    // A header row that POI does not have gives an empty header, which merges away in mergeWith.
    Option(sheet.getRow(i - 1)).map(row => Header(headerText(row, 0).toList)).getOrElse(Header(Nil))

  // Header cells are read left to right until the first missing cell
  def headerText(row: XSSFRow, col: Int): LazyList[String] =
    Option(row.getCell(col)) match {
      case Some(cell) => getString(cell) #:: headerText(row, col + 1)
      case None => LazyList.empty
    }

  def buildRows(
    sheet: XSSFSheet,
    i: Int,
    header: Header,
    optSheetName: Option[String]
  ): LazyList[Document] =
    // Rows are read consecutively from the start row, and reading stops at the first row POI does
    // not have, so an empty gap ends the sheet.
    buildRow(sheet, i, header, optSheetName) match {
      case Some(doc) => doc #:: buildRows(sheet, i + 1, header, optSheetName)
      case None      => LazyList.empty
    }

  def buildRow(
    sheet: XSSFSheet,
    i: Int,
    header: Header,
    optSheetName: Option[String]
  ): Option[Document] = {
    val doc = new BsonDocument()
    Option(sheet.getRow(i - 1)).map { row =>
      // Only columns covered by the header become fields; cells to the right of the last header
      // column are dropped.
      header.names.zipWithIndex.foreach { case (h, idx) =>
        doc.append(h, cellValue(row, idx))
      }
      optSheetName.foreach(s => doc.append("sheet", new BsonString(s)))
      Document(doc)
    }
  }

  def cellValue(row: XSSFRow, col: Int): org.bson.BsonValue =
    // CREATE_NULL_AS_BLANK turns absent cells into BLANK ones, which getValue maps to an empty
    // string.
    Option(row.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) match {
      case Some(cell) => getValue(cell)
      case None       => Null()
    }

  def getString(cell: XSSFCell): String = BsonUtils.asString(getValue(cell))

  def getValue(cell: Cell): org.bson.BsonValue =
    Try {
      cell.getCellType match {
        case CellType.BLANK   => new BsonString("")
        case CellType.BOOLEAN => new BsonBoolean(cell.getBooleanCellValue)
        case CellType.ERROR   => Null()
        // The numeric result is tried first; if that throws, the cached string result is used, and
        // if that also throws, the outer Try logs a warning and yields Null.
        case CellType.FORMULA =>
          Try(new BsonDouble(cell.getNumericCellValue())).toOption
            .getOrElse(new BsonString(cell.getStringCellValue()))
        case CellType.NUMERIC =>
          // Date-formatted numbers become BsonDateTime holding epoch milliseconds instead of the
          // raw serial number.
          if (DateUtil.isCellDateFormatted(cell)) new BsonDateTime(cell.getDateCellValue().getTime)
          else new BsonDouble(cell.getNumericCellValue())
        case CellType.STRING => new BsonString(cell.getStringCellValue())
        case CellType._NONE  => Null()
        case null            => Null()
      }
    }.getOrElse {
      log.warn(s"Can't read cell ${cell.getAddress}")
      Null()
    }

  def canRead(f: java.io.File): Boolean =
    XlsxCategory.canRead(f)
}
