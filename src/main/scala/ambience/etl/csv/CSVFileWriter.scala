/*
 * An ETL step that writes incoming records to a CSV file, and describes and edits its own settings
 * through a panel. Settings are step JSON merged over the Info defaults and decoded to Info. At
 * run time a CSVContext opens the file and writes an optional header. getStrings then turns each
 * record into one string per configured column, which is written as a row. When the input ends,
 * one summary record with the row count and file length is emitted, and the file is flushed and
 * closed again on any exit.
 */
package ambience.etl.csv

import java.io.{File, FileOutputStream, IOException, OutputStreamWriter}
import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDateTime, ZoneId}

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVFormat.Builder
import org.bson._
import org.mongodb.scala.bson.{BsonInt32, BsonInt64}

object CSVFileWriter extends PanelBuilder with LoggingHelper2 {

  override val stepType = ETLStepType("csv.CSVFileWriter")

  /**
   * Settings that fail to decode fall back to default Info, so the explanation is always produced.
   */
  override def explain(step: ETLStep): Task[Option[String]] = Task.now {
    val json  = InfoJson.deepMerge(step.json)
    val info  = json.as[Info].toOption.getOrElse(Info())
    val items = getColumns(info.columns).map(pre).mkString(", ")
    val header = s"with header ${pre(info.writeHeader.toString)}, "
    val format = s"separator ${pre(info.separator)} and qualifier ${pre(info.qualifier)}. Outputs " +
                s"to ${pre(info.filename)}"
    Some(s"Writes to a CSV format file containing [$items] $header$format")
  }

  def pre(s: String) = s"<pre>$s</pre>"

  /**
   * Construction opens and truncates the file and may write the header, so create exactly one per
   * run; it throws IOException when CSVCategory.canWrite refuses the path.
   */
  final case class CSVContext (cxt: Context, info: Info) {

    val file     = new File(info.filename)
    val writable = CSVCategory.canWrite(file)
    if (!writable)
      throw new IOException(s"CSVWriter writing to ${file.getAbsolutePath} disallowed " +
                            s"(see elixir.data.csv.writable)")
    Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())

    private val fos = new FileOutputStream(file)
    private val sw  = new OutputStreamWriter(fos, "UTF-8")

    private var rowCount: Int = 0

    val columns   = getColumns(info.columns)
    val csvFormat = {
      val builder = Builder.create(CSVFormat.DEFAULT)
      // The separator is trimmed, and a blank one keeps the default comma; only the first
      // non-blank qualifier character is used, and a blank qualifier keeps the default double
      // quote.
      if (info.separator.trim.nonEmpty) builder.setDelimiter(info.separator.trim)
      info.qualifier.trim.headOption.foreach(builder.setQuote)
      builder.get
    }

    // The BOM is only written together with the header, ahead of it.
    if (info.writeHeader) {
      if (info.addBom)
        sw.append("\uFEFF")
      println(csvFormat.format(columns: _*))
    }

    /**
     * Only data rows are counted; the header goes straight through println.
     */
    def addRow(s: String): Unit = {
      rowCount += 1
      println(s)
    }

    def println(s: String): Unit =
      // Lines end with the configured newline, not the format's record separator, because format
      // returns a record without a terminator.
      sw.append(s).append(info.newline)

    def getCount:          Int  = rowCount
    /**
     * Flushes and closes the file, then reads its size; it is called for the summary and again by
     * the guarantee in run.
     */
    def getLengthAtEnd:    Long = {
      sw.flush()
      fos.close()
      file.length()
    }
  }

  final case class Info (
    writeHeader: Boolean = true,
    columns:     String  = "",
    separator:   String  = ",",
    qualifier:   String  = "\"",
    newline:     String  = "\n",
    addBom:      Boolean = false,
    filename:    String  = ""
  )
  /**
   * Defaults as JSON; deepMerge lays step JSON over them so absent keys keep their default values.
   */
  val InfoJson: Json = Info().asJson

  val NewlineChoices = List(SelectChoice("NL", Json.fromString("\n")), SelectChoice("CR/NL", Json.fromString("\r\n")))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())

    val headerItem    = PanelItem.checkbox("writeHeader", "Write Header", info.writeHeader)
    val columnsItem   = PanelItem.textArea("columns", "Columns", info.columns, 10)
    val separatorItem = PanelItem.text("separator", "Separator", info.separator)
    val qualifierItem = PanelItem.text("qualifier", "Qualifier", info.qualifier)
    val newlineItem   = PanelItem.select("newline", "Newline", Json.fromString(info.newline), NewlineChoices)
    val bomItem       = PanelItem.checkbox("addBom", "Add BOM", info.addBom)
    val filenameItem  = PanelItem.text("filename", "Filename", info.filename)

    Task(Panel(List(headerItem, columnsItem, separatorItem, qualifierItem, newlineItem, bomItem, filenameItem)))
  }

  /**
   * A decode failure becomes Left with circe's message; a success replaces the step JSON with the
   * decoded settings.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  /**
   * A decode failure becomes a BuildError; a success yields run partially applied, waiting for the
   * input stream.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(
      err  => error(step)(err),
      info => run(cxt)(info)
    )
  }

  // Writes every incoming record as a CSV row, then emits a single summary record
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // foldLeft drains the whole input, writing each row; map then emits the single summary.
    // guarantee closes the file on error or cancellation too, and discards any failure of that
    // close.
    Observable(CSVContext(cxt, info)) flatMap { csvcxt =>
      import csvcxt.{addRow, csvFormat}
      (from.foldLeft(())( (_, doc) => addRow(csvFormat.format(getStrings(csvcxt, doc):_*)) ) map { _ =>
        ETLRecord(
          "rowCount" -> BsonInt32(csvcxt.getCount),
          "length"   -> BsonInt64(csvcxt.getLengthAtEnd)
        )
      }).guarantee(Task(csvcxt.getLengthAtEnd).attempt.void)
    }
  }

  /**
   * A missing field or an unhandled BSON type, such as a nested document, yields an empty string,
   * so every row keeps as many cells as the header. Decimal128 uses plain notation (1E+3 becomes
   * "1000"), and datetimes use the system zone without an offset.
   */
  def getStrings(cxt: CSVContext, doc: ETLRecord): List[String] =
    cxt.columns map { label =>
      BsonETL.get(doc, label) match {
        case Some(value) =>
          value match {
            case b: BsonString    => b.getValue
            case b: BsonInt32     => b.getValue.toString
            case b: BsonInt64     => b.getValue.toString
            case b: BsonDouble    => b.getValue.toString
            case b: BsonBoolean   => b.getValue.toString
            case b: BsonDecimal128 =>
              b.getValue.bigDecimalValue.toPlainString

            case b: BsonDateTime  =>
              LocalDateTime.ofInstant(Instant.ofEpochMilli(b.getValue), ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            case _                => ""
          }
        case _           => ""
      }
    }

  /**
   * Example: "a\n  b \r\n\n" gives List("a", "b"); trimming also strips the CR of CRLF input.
   */
  def getColumns(columns: String): List[String] =
    columns.split("\n").map(_.trim).filter(_.nonEmpty).toList

}
