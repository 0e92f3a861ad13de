/*
 * Writers that receive the records a data source pushes through the DataListener callbacks and
 * turn them into CSV, JSON or XLSX. RecordStore keeps the schema it gets in startData and the push
 * context, formats cell text through the schema and calls write for each record. The subclasses
 * add their framing in startData and endData. That framing is a header line for CSV, brackets for
 * JSON, and the workbook output, optionally encrypted, for XLSX.
 */
package ambience.dsengine.datastore

import java.io.{OutputStream, Writer}

import com.alvator.data2.{DataGroup, DataListener, DataRecord, DataSchema, DataType, IDataSource, PushContext}
import io.circe.Json
import org.apache.poi.poifs.crypt.{EncryptionInfo, EncryptionMode}
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.streaming.SXSSFWorkbook

/** A listener writing the pushed records; stops the push once its context is aborted. */
abstract class RecordStore extends DataListener {
  protected var cxt: Option[PushContext] = None
  protected var schema: DataSchema = new DataSchema()

  def setContext(c: PushContext): Unit = cxt = Some(c)

  /**
   * Until startData the schema is empty, so there are no columns and a record would write nothing.
   */
  protected def columns: Seq[Int] = 0 until schema.getColumnCount()
  protected def text(r: DataRecord, i: Int): String = schema.format(schema.getColumnType(i), r.getData(i))

  def startData(src: IDataSource): Unit = schema = src.getSchema
  def startGroup(g: DataGroup): Unit = ()
  /**
   * The record is written before the abort is checked, so the record in hand when the abort is
   * seen still reaches the output; returning false then tells the source to stop.
   */
  def processRecord(r: DataRecord): Boolean = { write(r); !cxt.exists(_.isAborted()) }
  def endGroup(g: DataGroup): Unit = ()
  def endData(src: IDataSource): Unit = ()

  protected def write(r: DataRecord): Unit
}

/** CSV: a header line of column names, then one line a record. */
class CSVDataStore(writer: Writer) extends RecordStore {
  private var separator = ","
  private var qualifier = "\""

  def setSeparator(s: String): Unit = separator = s
  def setQualifier(q: String): Unit = qualifier = q

  /**
   * A value is quoted only if it holds the separator, the qualifier or a newline, and any
   * qualifier inside is doubled. For example, say "hi", ok becomes "say ""hi"", ok". With an empty
   * qualifier no value is quoted at all.
   */
  private def field(v: String): String =
    if (qualifier.nonEmpty && (v.contains(separator) || v.contains(qualifier) || v.contains("\n")))
      qualifier + v.replace(qualifier, qualifier + qualifier) + qualifier
    else v

  override def startData(src: IDataSource): Unit = {
    super.startData(src)
    writer.write(columns.map(i => field(schema.getColumn(i).name)).mkString(separator) + "\n")
  }

  protected def write(r: DataRecord): Unit = writer.write(columns.map(i => field(text(r, i))).mkString(separator) + "\n")
}

/** JSON: an array with one object a record, numbers and booleans as JSON values. */
class JSONDataStore(writer: Writer) extends RecordStore {
  /**
   * Only records after the first get a leading comma, so three records give [r1,r2,r3], and no
   * records give [].
   */
  private var first = true

  override def startData(src: IDataSource): Unit = { super.startData(src); writer.write("[") }

  protected def write(r: DataRecord): Unit = {
    val fields = columns.map { i =>
      val v = r.getData(i)
      schema.getColumn(i).name -> (v match {
        case null                  => Json.Null
        case n: java.lang.Long     => Json.fromLong(n)
        // NaN and infinite doubles become JSON strings, because JSON has no number for them.
        case d: java.lang.Double   => Json.fromDoubleOrString(d)
        case b: java.math.BigDecimal => Json.fromBigDecimal(b)
        case b: java.lang.Boolean  => Json.fromBoolean(b)
        case _                     => Json.fromString(text(r, i))
      })
    }
    writer.write((if (first) "" else ",") + Json.fromFields(fields).noSpaces)
    first = false
  }

  override def endData(src: IDataSource): Unit = writer.write("]")
}

/** XLSX: a sheet of records (a new sheet for each group at the sheet-group level), optionally encrypted. */
class XlsxDataStore(os: OutputStream) extends RecordStore {
  private var header = false
  private var sheetName = "Sheet1"
  /**
   * depth counts the groups currently open. With the default of -1 it can never match, so every
   * record goes to a single sheet.
   */
  private var groupLevel = -1
  private var password: Option[String] = None
  private val wb = new SXSSFWorkbook()
  private var sheet: Option[Sheet] = None
  private var depth = 0

  def setFirstRowHeader(b: Boolean): Unit = header = b
  def setSheetName(s: String): Unit = sheetName = s
  def setSheetGroupLevel(l: Int): Unit = groupLevel = l
  def setPassword(p: String): Unit = password = Some(p)

  private def newSheet(): Sheet = {
    // With the sheet name Data, the sheets are called Data, Data 2, Data 3 and so on.
    val s = wb.createSheet(if (wb.getNumberOfSheets == 0) sheetName else s"$sheetName ${wb.getNumberOfSheets + 1}")
    if (header) {
      val row = s.createRow(0)
      columns.foreach(i => row.createCell(i).setCellValue(schema.getColumn(i).name))
    }
    sheet = Some(s)
    s
  }

  override def startGroup(g: DataGroup): Unit = {
    depth += 1
    // Entering a group at the chosen depth drops the current sheet, so that group's first record
    // opens a new sheet; a group with no records opens none.
    if (depth == groupLevel) sheet = None
  }
  override def endGroup(g: DataGroup): Unit = depth -= 1

  protected def write(r: DataRecord): Unit = {
    val s = sheet.getOrElse(newSheet())
    val row = s.createRow(s.getLastRowNum + 1)
    columns.foreach { i =>
      val cell = row.createCell(i)
      (schema.getColumnType(i), r.getData(i)) match {
        // A null value leaves the cell empty. Numeric columns become numeric cells and boolean
        // columns become boolean cells; any other pairing is written as the schema's text.
        case (_, null)                                    =>
        case (DataType.LONG | DataType.DOUBLE | DataType.DECIMAL, n: Number) => cell.setCellValue(n.doubleValue)
        case (DataType.BOOLEAN, b: java.lang.Boolean)     => cell.setCellValue(b.booleanValue)
        case _                                            => cell.setCellValue(text(r, i))
      }
    }
  }

  override def endData(src: IDataSource): Unit = {
    // A push with no records still writes one sheet, with its header row if set, so the workbook
    // is never empty.
    if (sheet.isEmpty && wb.getNumberOfSheets == 0) newSheet()
    try password match {
      case None => wb.write(os)
      case Some(p) =>
        val fs = new POIFSFileSystem()
        try {
          // The workbook is written into an agile-encrypted stream inside a POIFS container. That
          // stream is closed before writeFilesystem because closing it finishes the encrypted
          // package. dispose then removes the streaming workbook's temporary files in every case.
          val enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor
          enc.confirmPassword(p)
          val eos = enc.getDataStream(fs)
          try wb.write(eos) finally eos.close()
          fs.writeFilesystem(os)
        } finally fs.close()
    } finally wb.dispose()
  }
}
