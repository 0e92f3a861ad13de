/*
 * Turns workbook definitions into flat row records, where each sheet row becomes a document with
 * the sheet name, a 1-based row number and one field per cell keyed by column letters. pipeline
 * chains definition lookup, stream opening, row extraction and base merging in that order. Column
 * letters are cached in an object-wide concurrent map that every stream shares.
 */
package ambience.etl.xlsx

import ambience.etl.*
import ambience.etl.Builder.Context
import ambience.etl.xlsx.XlsxReader.{Record, XlsxStream}
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.reactive.Observable
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.util.CellReference
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters.*
import scala.util.Try

object XlsxRawReader extends Builder with LoggingHelper2:

    val stepType : ETLStepType = ETLStepType("xlsx.RawReader")

    private val columnNames = new TrieMap[Int, String]

    // A blank sheet name reads every sheet of the workbook
    val streamToRecord : Flow[XlsxStream, Record] =
        _.flatMap { in =>
            // A base that fails to parse becomes None, so its rows go on without a base instead of
            // failing the stream.
            val optBase = Try(ETLRecord(in.xlsxDef.base.noSpaces)).toOption
            val it =
                if (in.xlsxDef.sheet.trim.isEmpty) {
                    in.workbook.sheetIterator.asScala
                        .collect { case s : XSSFSheet => s }
                        .flatMap(sheet => buildRows(sheet, BsonString(sheet.getSheetName)))
                } else {
                    // getSheet gives null for an unknown name, and Option turns that into no rows.
                    Option(in.workbook.getSheet(in.xlsxDef.sheet))
                        .map(sheet => buildRows(sheet, BsonString(sheet.getSheetName)))
                        .getOrElse(Iterator.empty)
                }
            Observable.fromIterator(Task(it)).map(Record(optBase, _))
        }

    val setBase : Flow[Record, ETLRecord] =
        _ map {
            // The row's fields are appended onto the parsed base.
            case Record(Some(base), doc)  => base ++ doc
            case Record(None, doc)        => doc
        }

    def columnName(colIdx : Int) : String =
        // Index 0 gives A and 27 gives AB; each index is converted once, then read from the cache.
        columnNames.getOrElseUpdate(colIdx, CellReference.convertNumToColString(colIdx))

    def buildRows(sheet : XSSFSheet, sheetName : BsonString, row : Int = 0) : Iterator[Document] =
        sheet
            .rowIterator
            .asScala
            .zipWithIndex
            .map { case (cellRow, idx) => buildRow(sheetName, cellRow, idx) }

    def buildRow(sheetName : BsonString, row : Row, rowIdx : Int) : Document =
        val cells = row.cellIterator.asScala.toList
        // rowIdx counts rows in the order the iterator yields them, so the first yielded row is 1
        // whatever its position in the sheet.
        val rowNo = BsonInt32(rowIdx + 1)
        Document(
            List("sheet" -> sheetName, "row" -> rowNo) ++
                cells.map { cell => columnName(cell.getColumnIndex) -> XlsxReader.getValue(cell) }
        )

    val pipeline : Observable[ETLRecord] => Observable[ETLRecord] =
        XlsxReader.getDef andThen
        XlsxReader.defToStream andThen
        streamToRecord andThen
        setBase

    /**
     * Context and step are ignored, and the same pipeline is always returned.
     */
    def build(cxt : Context, step : ETLStep) : Either[BuildError, BsonFlow] = Right(pipeline)
end XlsxRawReader
