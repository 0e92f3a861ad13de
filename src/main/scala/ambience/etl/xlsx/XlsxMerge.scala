/*
 * Merges several XLSX files arriving as a document stream into a single XLSX document. The step
 * reads the "bytes" binary field from every incoming document, loads each value as a workbook,
 * then copies the sheets of every later workbook into the first one. Clashing sheet names get a
 * numeric suffix. The merged workbook is serialised back to bytes and emitted as one record with a
 * merge count and the XLSX mime type.
 */
package ambience.etl.xlsx

import java.io.ByteArrayOutputStream

import ambience.etl.Builder.Context
import ambience.etl.{ BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType }
import cats.implicits._
import com.alvator.arch.{ LogMessage, LoggingHelper2, MimeTypes }
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.{ XSSFRangeCopier, XSSFSheet, XSSFWorkbook }
import org.bson.BsonBinary
import org.mongodb.scala.bson.collection.immutable.Document

object XlsxMerge extends Builder with LoggingHelper2 {
  import scala.jdk.CollectionConverters._
  val stepType: ETLStepType = ETLStepType("xlsx.Merge")

  final case class Info(mergeField: String = "")

  val InfoJson: Json = Info().asJson

  /**
   * Defaults from Info are overlaid with the step's JSON before decoding, so a step without those
   * keys still decodes; a decode failure becomes a BuildError for this step.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson deepMerge step.json
    json
      .as[Info]
      .bimap(error(step), run(cxt))
  }

  def run(cxt: Context)(info: Info): BsonFlow =
    (from: Observable[Document]) => {
      val result: Task[Document] = from
        .flatMap { doc =>
          // Documents without a "bytes" field add nothing, so they never count towards the merge.
          Observable.fromIterable(doc.get[BsonBinary]("bytes").map(_.getData))
        }
        .toListL
        .flatMap(
          allBytes =>
            Task(allBytes.map(LoadXlsx(_, "")))
            .flatMap(
              workbooks =>
                (if (workbooks.isEmpty) cxt.logT(LogMessage.Error("No bytes found"))
                else Task.unit)
                  .flatMap(_ => Task(merge(workbooks)))
            )
        )

      Observable.fromTask(result)
    }

  def merge(list: List[XSSFWorkbook]): ETLRecord = {
    list match {
      case Nil => ETLRecord("mergeError" -> "No bytes found")
      case head :: Nil =>
        ETLRecord(
          "mergeCount" -> 1,
          "bytes"      -> wbToBytes(head),
          "mimeType"   -> MimeTypes.XLSX.value
        )
      case head :: tail =>
        // The first workbook is the merge target; its sheets keep their names, and later sheets
        // are renamed on clashes.
        ETLRecord(
          "mergeCount" -> list.length,
          "bytes"      -> wbToBytes(tail.foldLeft(head)(doMerge)),
          "mimeType"   -> MimeTypes.XLSX.value
        )
    }
  }

  def wbToBytes(wb: XSSFWorkbook): Array[Byte] = {
    val baos = new ByteArrayOutputStream()
    wb.write(baos)
    // The workbook is closed after writing, so it must not be used once serialised.
    wb.close()
    baos.toByteArray
  }

  // Copies every sheet of b into a, renaming sheets whose names clash with a's.
  def doMerge(a: XSSFWorkbook, b: XSSFWorkbook): XSSFWorkbook = {
    b.sheetIterator().asScala.collect {
      case xs :XSSFSheet => xs
    }.foreach { sheet =>
      // Clashes are checked against a's current names, including sheets already copied in.
      val name = ensureUnique(getSheetNames(a), sheet.getSheetName, 0)
      copySheet(a, sheet, name)
    }
    a
  }

  def copySheet(target: XSSFWorkbook, sheetFrom: XSSFSheet, newName: String): Unit = {
    val sheetTo = target.createSheet(newName)
    sheetTo.setDefaultRowHeight(sheetFrom.getDefaultRowHeight)

    val xssfRangeCopier = new XSSFRangeCopier(sheetFrom, sheetTo)

    // The column count is the widest row's getLastCellNum, so a sheet whose rows have different
    // widths still gets every used column's width copied.
    val lastRow = sheetFrom.getLastRowNum
    var lastCol = 0
    (0 to lastRow).foreach { i =>
      Option(sheetFrom.getRow(i)).foreach { row =>
        if (row.getLastCellNum > lastCol) {
          lastCol = row.getLastCellNum
        }
      }

    }

    ( 0 until lastCol).foreach { j =>
      sheetTo.setColumnWidth(j, sheetFrom.getColumnWidth(j))
    }
    if (lastRow >= 0) {
      val cellAddresses = new CellRangeAddress(0, lastRow, 0, lastCol)
      xssfRangeCopier.copyRange(cellAddresses, cellAddresses, true, true)
    }
  }

  def getSheetNames(w: XSSFWorkbook): Set[String] =
    w.sheetIterator()
      .asScala
      .map(_.getSheetName)
      .toSet

  /**
   * Tries s, then s_1, s_2 and so on: with "Data" and "Data_1" taken, "Data" becomes "Data_2".
   */
  def ensureUnique(set: Set[String], s: String, idx: Int): String = {
    val newName = if (idx == 0) s else s + "_" + idx
    if (set.contains(newName)) ensureUnique(set, s, idx + 1) else newName
  }
}
