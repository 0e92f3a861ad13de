/*
 * Collects a stream of records into one CSV file held in memory and emits it as a single record.
 * The settings come from the step's JSON merged over the `Info` defaults; the panel methods edit
 * them, and `savePanel` stores them back as JSON. `build` hands the decoded settings to `run`,
 * which creates one `CSVContext` per call. That context writes the header when it is constructed,
 * so the header comes before any data row. Each incoming record's configured columns are then
 * formatted with commons-csv and appended as a row.
 */
package ambience
package etl
package csv

import ambience.bson.BsonETL.get
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelItem.{checkbox, select, text, textArea}
import ambience.etl.serverui.PanelBuilder
import ambience.panel.*
import cats.implicits.*
import com.alvator.gravity.Gravity.UTF_8
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.csv.CSVFormat
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonDateTime, BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonString}

import java.io.{ByteArrayOutputStream, OutputStreamWriter}
import java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
import java.time.{Instant, LocalDateTime, ZoneId}

object CSVWriter extends PanelBuilder with LoggingHelper2:

  final case class Info(writeHeader: Boolean = true, columns: String = "", separator: String = ",",
                        qualifier: String = "\"", newline: String = "\n", addBom: Boolean = false)

  val InfoJson = Info().asJson

  val stepType = ETLStepType("csv.CSVWriter")

  override def explain(step: ETLStep): Task[Option[String]] =
    // `deepMerge` lets values in the step JSON override the defaults, and a decode failure falls
    // back to `Info()`, so the explanation never fails.
    val info = (InfoJson deepMerge step.json).as[Info].toOption getOrElse Info()
    val columns = s"[${getColumns(info.columns).map(pre).mkString(", ")}] "
    val header = s"with header ${pre(s"${info.writeHeader}")}, "
    val format = s"separator ${pre(info.separator)} and qualifier ${pre(info.qualifier)}."
    Task.now(Some(s"Writes to a CSV format containing $columns$header$format"))

  def pre(s: String) = s"<pre>$s</pre>"

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = (InfoJson deepMerge step.json).as[Info].toOption getOrElse Info()
    val headerField = checkbox("writeHeader", "Write Header", info.writeHeader)
    val columnsField = textArea("columns", "Columns", info.columns, 10)
    val separatorField = text("separator", "Separator", info.separator)
    val qualifierField = text("qualifier", "Qualifier", info.qualifier)
    val newlineField = select("newline", "Newline", Json.fromString(info.newline), NewlineChoices)
    val bomField = checkbox("addBom", "Add BOM", info.addBom)

    Task(Panel(List(headerField, columnsField, separatorField, qualifierField, newlineField, bomField)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task:
      // The decoded panel results replace the step's whole JSON, and a decode failure is returned
      // as `Left` with the circe message.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike `explain` and `buildPanel`, a decode failure here is not hidden; `error(step)` turns
    // it into a `BuildError`.
    val info = (InfoJson deepMerge step.json).as[Info]
    info.bimap(error(step), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))

  // Writes every record as a CSV row, then emits one record holding the row count and the CSV bytes
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) =
    // `foldLeft` emits its seed even on an empty stream, so a CSV record is still produced, with
    // rowCount 0 and at most the header.
    Observable(CSVContext(cxt, info)).flatMap(csvcxt =>
      from.foldLeft(())((_, doc) => csvcxt.addRow(csvcxt.csvFormat.format(getStrings(csvcxt, doc)*)))
        .map(_ => ETLRecord("rowCount" -> BsonInt32(csvcxt.getCount),
          "bytes" -> BsonBinary(csvcxt.getBytes), "mimeType" -> BsonString("text/csv")))
    )

  /**
   * This yields one string per configured column, in column order. A missing field, or any BSON
   * type not listed below, becomes an empty string. A Decimal128 of 1E+3 prints as "1000".
   */
  def getStrings(cxt: CSVContext, doc: ETLRecord) =
    cxt.columns.map {
      get(doc, _) match
        case Some(bv: BsonString) => bv.getValue
        case Some(bv: BsonInt32) => bv.getValue.toString
        case Some(bv: BsonInt64) => bv.getValue.toString
        case Some(bv: BsonDouble) => bv.getValue.toString
        case Some(bv: BsonBoolean) => bv.getValue.toString
        case Some(bv: BsonDecimal128) => bv.getValue.bigDecimalValue.toPlainString
        case Some(bv: BsonDateTime) =>
          val time = Instant.ofEpochMilli(bv.getValue)
          // The date is rendered in the JVM's default zone, so epoch 0 under UTC gives
          // "1970-01-01T00:00:00".
          LocalDateTime.ofInstant(time, ZoneId.systemDefault()).format(ISO_LOCAL_DATE_TIME)
        case _ => ""
    }

  def getColumns(columns: String) =
    // Input "a\r\n\n b " yields List("a", "b"): `trim` strips the stray `\r` and blank lines are
    // dropped.
    columns.split("\n").map(_.trim).filter(_.nonEmpty).toList

  val NewlineChoices = List(Panel.SelectChoice("NL", Json.fromString("\n")),
    Panel.SelectChoice("CR/NL", Json.fromString("\r\n")))

  final case class CSVContext(cxt: Context, info: Info):
    private val baos = new ByteArrayOutputStream
    private val sw = new OutputStreamWriter(baos, UTF_8)
    private var rowCount = 0

    val columns = getColumns(info.columns)
    val csvFormat =
      val builder = CSVFormat.Builder.create(CSVFormat.DEFAULT)
      // A blank separator keeps the default comma; otherwise the whole trimmed string becomes the
      // delimiter.
      if (info.separator.trim.nonEmpty) builder.setDelimiter(info.separator.trim)
      // Only the first character of the trimmed qualifier is used, and a blank one keeps the
      // default double quote.
      info.qualifier.trim.headOption.foreach(builder.setQuote)
      builder.get

    if (info.writeHeader)
      // The BOM is written only together with the header, as the first characters of the output.
      if (info.addBom) sw.append("\uFEFF")
      println(csvFormat.format(columns*))

    def addRow(s: String) =
      // The header is written through `println` directly, so it is never counted in `rowCount`.
      rowCount += 1
      println(s)

    def getCount: Int = rowCount
    def getBytes: Array[Byte] =
      // Flushing pushes the writer's buffered characters into `baos`; without it, the last rows
      // could be missing from the bytes.
      sw.flush()
      baos.toByteArray
    /**
     * Every line, including the last one, ends with the chosen newline.
     */
    def println(s: String): Unit = sw.append(s).append(info.newline)
