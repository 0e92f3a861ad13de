/*
 * Collects an ETL record stream into an in-memory XLSX workbook, one row per record, and saves it
 * to a file. Step settings in Info come from step JSON merged over defaults, and are shown and
 * saved through the panel methods. The sheet and optional header are created first; rows are then
 * added as records arrive. Only when the stream completes are columns sized, the workbook
 * serialized and closed, and the file written. The output is a single record with the bytes, MIME
 * type and row count.
 */
package ambience.etl.xlsx

import java.io._

import ambience.etl.serverui.PanelBuilder
import ambience.etl._
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{ARM, LogMessage, LoggingHelper2, MimeTypes}
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.xssf.usermodel.{XSSFWorkbook, _}
import org.mongodb.scala.bson.{BsonBinary, BsonInt32, BsonString}

/**
 * Writes excel .xlsx file
 */
object XlsxFileWriter extends PanelBuilder with LoggingHelper2 {
  import XlsxWriter.{XlsxContext, getColumns, getFormat, getStyle, getValue, setCellValue, writeHeader}

  val stepType = ETLStepType("xlsx.FileWriter")

  final case class Info(
    sheet: String = "Sheet 1",
    writeHeader: Boolean = true,
    columns: String = "",
    file: String = "")

  val InfoJson: Json = Info().asJson

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Step JSON is merged over the defaults, so keys missing from the step keep their Info()
    // values.
    val json = InfoJson.deepMerge(step.json)
    // If decoding fails, the panel shows the defaults rather than an error.
    val info = json.as[Info].toOption.getOrElse(Info())
    val sheetField = text("sheet", "Sheet", info.sheet)
    val headerField = checkbox("writeHeader", "Write Header", info.writeHeader)
    val columnsField = textArea("columns", "Columns", info.columns, 10)
    val fileField = text("file", "File", info.file)
    Task(Panel(List(sheetField, headerField, columnsField, fileField)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a BuildError; success yields a flow function that runs the step on
    // each upstream Observable.
    json.as[Info].bimap(error(step), info => from => run(cxt)(info)(from))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]):
      Observable[ETLRecord] = StepContext.withStepContext(cxt, stepType)(
        stepCxt => runInStepContext(stepCxt, info, from))

  def runInStepContext(stepCxt: StepContext, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val columns = getColumns(info.columns)
    val wb: XSSFWorkbook = new XSSFWorkbook
    // An empty sheet name falls back to the default name.
    val sheetName = if (info.sheet.isEmpty) "Sheet 1" else info.sheet
    val sheet: XSSFSheet = wb.createSheet(sheetName)
    val df: XSSFDataFormat = wb.createDataFormat
    val xlsxContext: XlsxContext = XlsxContext(wb, df, sheet)
    if (info.writeHeader) writeHeader(xlsxContext, columns)
    // data rows start below the header row, if one was written
    val totalRows: Observable[Int] = from.foldLeft(if (info.writeHeader) 1 else 0)((rowIdx, doc) => {
      stepCxt.debug(s"Creating row $rowIdx")
      val dataRow: XSSFRow = sheet.createRow(rowIdx)
      columns.zipWithIndex.foreach { case (label, idx) =>
        val cell = dataRow.createCell(idx)
        val value = getValue(rowIdx, doc, label)
        // A failed value lookup is logged and the cell gets no value instead of failing the
        // stream.
        value.left.foreach(stepCxt.log)
        setCellValue(xlsxContext, cell, value.toOption, getFormat(doc, label), getStyle(doc, label))
      }
      // The accumulator is the next free row, so it counts the header too: with a header and three
      // records it ends at 4.
      rowIdx + 1
    })
    // foldLeft emits its final accumulator only when upstream completes, so the whole sheet stays
    // in memory until then.
    totalRows.flatMap(rowCount => {
        columns.indices.foreach(sheet.autoSizeColumn)
        stepCxt.log(LogMessage.Info(s"Row count: $rowCount"))
        val baos = new ByteArrayOutputStream
        wb.write(baos)
        wb.close()
        handleResult(stepCxt, info, baos.toByteArray, rowCount)
    })
  }

  def handleResult(cxt: StepContext, info: Info, bytes: Array[Byte], rowCount: Int): Observable[ETLRecord] = {
    val doc = ETLRecord(
      "bytes" -> BsonBinary(bytes),
      "mimeType" -> BsonString(MimeTypes.`XLSX`.value),
      "rowCount" -> BsonInt32(rowCount))
    val file = new File(info.file)
    if (XlsxCategory.canWrite(file)) {
      // Parent directories are created before the directory check; getParentFile can be null,
      // hence the Option.
      Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
      if (file.isDirectory) {
        val msg = s"Can't write to ${file.getAbsolutePath} - it is a directory"
        cxt.log(LogMessage.Error(msg))
        Observable.raiseError(new RuntimeException(msg))
      } else {
        cxt.log(LogMessage.Info(s"Opening ${file.getAbsolutePath}"))
        ARM.run { arm =>
          // ARM closes the stream when the block ends.
          val os = arm.manage(new BufferedOutputStream(new FileOutputStream(file)))
          os.write(bytes)
        }
        // Emits exactly one summary record after the file is written.
        Observable(doc)
      }
    } else {
      val msg = s"Write disallowed by config: ${file.getAbsolutePath}"
      cxt.log(LogMessage.Error(msg))
      Observable.raiseError(new RuntimeException(msg))
    }
  }

}
