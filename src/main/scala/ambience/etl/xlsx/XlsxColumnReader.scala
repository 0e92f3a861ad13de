/*
 * Turns Excel workbook rows into BSON documents whose field names come from a user-supplied column
 * list. The panel methods show and save the step's columns text through Info. build merges the
 * stored JSON over defaults and composes the stream pipeline. Rows are read from a start row until
 * the first missing row, across all sheets when no sheet is named.
 */
package ambience.etl
package xlsx

import ambience.bson.BsonETL._
import ambience.etl.xlsx.XlsxReader._
import ambience.etl.serverui.PanelItem.editor
import ambience.etl.serverui.{PanelBuilder => PB}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import scala.jdk.CollectionConverters._
import scala.util.Try

object XlsxColumnReader extends PB with LoggingHelper2 {

  final case class Info(columns: String = "")

  val stepType = ETLStepType("xlsx.ColumnReader")

  val InfoJson = Info().asJson // to fill missing fields on load

  // PanelBuilder methods

  def buildPanel(cxt: PB.Context, step: ETLStep): Task[Panel] = {
    val json: Json = step.json
    // If the stored JSON does not decode, an empty Info is used so the panel still opens.
    val info: Info = json.as[Info].toOption.getOrElse(Info())
    val columnsField = editor("columns", "Columns", info.columns, "ace/mode/text", 10)
    Task(Panel(List(columnsField)))
  }

  def savePanel(cxt: PB.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes Left with its message; on success the step's whole json is replaced
    // by the encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Builder method

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  def run(cxt: Builder.Context)(info: Info): Observable[ETLRecord] => Observable[ETLRecord] = {
    getDef andThen defToStream andThen streamToRecord(info) andThen setBase
  }

  def streamToRecord(info: Info): Flow[XlsxStream, Record] = { from =>
    // Each line names one column, and blank lines are dropped: "a\n\n b " gives List("a", "b").
    val columns = info.columns.split("\n").map(_.trim).filter(_.nonEmpty).toList
    val header = Header(columns)
    from flatMap { in =>
      // If the base JSON cannot be turned into a record, the base is None and the stream goes on.
      val optBase = Try(ETLRecord(in.xlsxDef.base.noSpaces)).toOption
      val it = {
        // no sheet name given: read every sheet and tag each row with its sheet name
        if (in.xlsxDef.sheet.trim.isEmpty)
          in.workbook.sheetIterator.asScala
            .collect { case s: XSSFSheet => s }
            .flatMap(s => buildRows(s, in.xlsxDef.startRow, header, Some(s.getSheetName))
            .iterator)
        else Option(
          in.workbook.getSheet(in.xlsxDef.sheet)
        ) map { buildRows(_, in.xlsxDef.startRow, header, None).iterator } getOrElse Iterator.empty // FIXME error reporting?
      }
      Observable.fromIterator(Task(it)) map { (doc : Document) =>
        Record(optBase, doc)
      }
    }
  }

  /**
   * The tail of LazyList.cons is lazy, so each row is read on demand, and the first absent row
   * ends the list.
   */
  def buildRows(sheet: XSSFSheet, i: Int, header: Header, optSheetName: Option[String]): LazyList[Document] =
    buildRow(sheet, i, header, optSheetName) match {
      case Some(doc) => LazyList.cons(doc, buildRows(sheet, i + 1, header, optSheetName))
      case None => LazyList.empty
    }

  def buildRow(sheet: XSSFSheet, i: Int, header: Header, optSheetName: Option[String]): Option[Document] =
    // i is 1-based while getRow is 0-based, so a startRow of 1 reads the sheet's first row.
    Option(sheet.getRow(i - 1)) map { row =>
      val docOut = header.names.zipWithIndex.foldLeft(Document()) {
        case (doc, (h, idx)) =>
          doc.put(h, cellValue(row, idx))
      }
      optSheetName map { s =>
        // The sheet name is added after the columns, so it overwrites any column also named
        // "sheet".
        docOut.updated("sheet", BsonString(s))
      } getOrElse docOut
    }

}
