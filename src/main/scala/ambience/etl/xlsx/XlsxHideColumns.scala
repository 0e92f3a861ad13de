/*
 * Reads an XLSX workbook from each record's "bytes" field, sets the hidden flag on listed columns
 * of one sheet, and writes the re-saved workbook back to "bytes". The step's JSON decodes into
 * Info, which names the record fields that hold the sheet name and the column letters. build turns
 * that Info into a flow through run; run reads the fields for each record and passes them to
 * hideColumns. Failures go to the context's record logger instead of the updated record.
 */
package ambience.etl.xlsx

import cats.implicits._
import ambience.arch.{ EitherTELM, TELM }
import ambience.etl
import ambience.etl.{ BsonFlow, BuildError, ETLRecord, ETLStepType }
import ambience.etl.Builder.Context
import ambience.etl.serverui.{ PanelBuilder, PanelItem }
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.ss.util.CellReference
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import org.bson.{ BsonArray, BsonString, BsonValue }
import org.mongodb.scala.bson.BsonBinary

import scala.jdk.CollectionConverters._

/**
 *  A builder which hides/unhides columns.
 *
 *  Outputs the same bytes field received on input, with specified columns hidden/unhidden.
 *
 *    - sheetField - Field holding the sheet name
 *    - columnsField - Field holding the columns to hide/unhide
 */
object XlsxHideColumns extends etl.Builder with PanelBuilder {
  val stepType: ETLStepType = ETLStepType("xlsx.HideColumns")

  /**
   *  How to find the sheet and columns
   */
  final case class Info(sheetField: String = "", columnsField: String = "")

  /**
   * A decode failure becomes a BuildError. On success the flow always hides columns, because hide
   * is fixed to true.
   */
  def build(cxt: Context, step: etl.ETLStep): Either[BuildError, BsonFlow] = {
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt, hide = true)(info)(_)
      )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: etl.ETLStep): Task[Panel] = {
    // A step whose JSON does not decode still opens, with both fields empty.
    val info             = step.json.as[Info].toOption.getOrElse(Info())

    val sheetField   = PanelItem.text("sheetField", "Sheet Field", info.sheetField)
    val columnsField = PanelItem.text("columnsField", "Columns Field", info.columnsField)

    Task(Panel(List(sheetField, columnsField)))
  }

  /**
   * The panel's answers must decode as Info, and then they replace the step's whole JSON.
   */
  def savePanel(cxt: PanelBuilder.Context, step: etl.ETLStep, results: Json): Task[Either[String, etl.ETLStep]] = Task {
    results
      .as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  def run(cxt: Context, hide: Boolean)
         (info: Info)
         (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The steps run in order and stop at the first Left, so a record with no bytes is never parsed
    // for its columns.
    from.mapEval({ doc =>
      val ret = for {
        bytes    <- EitherTELM(Task(doc.get[BsonBinary]("bytes").map(_.getData).toRight(LogMessage.Error("No bytes field available"))))
        // When the sheet field is absent the name is "", which hideColumns treats as the first
        // sheet.
        sheet    <- EitherTELM(Task(Right(doc.get[BsonString](info.sheetField).map(_.getValue).getOrElse(""))))
        columns  <- EitherTELM(Task(getColumns(info, doc).toRight(LogMessage.Error(s"Can't read ${info.columnsField}"))))
        doc2     <- EitherTELM(hideColumns(doc, bytes, sheet, columns, hide))
      } yield doc2

      // On any error the original record, not a partial result, is passed to logRecord together
      // with the message.
      ret.value.flatMap {
        case Right(doc) => Task.now(doc)
        case Left(err)  => cxt.logRecord(doc, err)
      }
    })
  }

  def getColumns(info: Info, doc: ETLRecord): Option[List[String]] =
    // An array keeps only its string elements, so ["A", 5, "C"] gives List("A", "C"). A single
    // string gives a one-item list. An absent field or any other type gives None.
    doc.get[BsonValue](info.columnsField) match {
      case Some(arr: BsonArray) =>
        Some(arr.getValues.asScala.toList.collect({ case bs: BsonString => bs.getValue }))
      case Some(str: BsonString) =>
        Some(List(str.getValue))
      case _ =>
        None
    }

  def hideColumns(doc: ETLRecord,
                  bytes: Array[Byte],
                  sheetName: String,
                  columns: List[String],
                  hide: Boolean): TELM[ETLRecord] = {

    Task {
      val wb = LoadXlsx(bytes, "")
      // an empty sheet name selects the first sheet
      val sheet = if (sheetName.isEmpty) wb.getSheetAt(0) else wb.getSheet(sheetName)

      if (sheet == null) {
        Left(LogMessage.Error(s"No sheet named $sheetName"))
      } else {
        columns.foreach({ col =>
          // Column letters map to zero-based indexes, so "A" is 0 and "AA" is 26.
          val colIdx = CellReference.convertColStringToIndex(col)
          sheet.setColumnHidden(colIdx, hide)
        })

        // Only "bytes" is replaced, and every other field of the record passes through unchanged.
        Right(doc.updated("bytes" -> BsonBinary(SaveXlsx(wb, ""))))
      }
    }
  }
}
