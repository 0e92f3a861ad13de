// Stands in for the RML report engine (com.alvator.report2 with raw and property). An `.rml` file is XML
// (README, "Reports"):
//   <report title="Sales ${region}">
//     <parameter name="region">${region}</parameter>          (values may be ${...} templates)
//     <datasource name="sales" source="/reports/sales.ds"/>   (a data source by the name the manager knows)
//   </report>
// Rendering pushes each data source (through the registered DataSourceManager) with the report's parameters and
// writes the title and a table of the records of each source as PDF (PDFBox), DOCX/XLSX (POI), HTML, CSV or JSON.
// A source the manager does not give is reported to the registered IErrorHandler and left out.
package com.alvator.report2

import java.io.{FileNotFoundException, InputStream, OutputStream, OutputStreamWriter}
import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.mutable
import scala.jdk.CollectionConverters.*

import com.alvator.arch.{Elixir, IErrorHandler, MimeType, MimeTypes}
import com.alvator.arch.job.{IJobLog, JobByteCount, JobLogging, JobMimeType, JobPageCount, JobRecordCount}
import com.alvator.arch.param.Template
import com.alvator.data2.{DataListener, DataRecord, DataSchema, DataSourceManager, DataTable, DefaultPushContext}
import com.alvator.report2.raw.model.RawReport
import com.alvator.repository.RMLRepository
import io.circe.Json
import org.apache.commons.io.output.CountingOutputStream
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.apache.pdfbox.pdmodel.font.{PDType1Font, Standard14Fonts}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

trait IRenderFactory
class RenderFactory extends IRenderFactory
trait IRmlCallbackFactory
object RmlCallbackFactory extends IRmlCallbackFactory

object ReportEngine:
  /**
   * The report at a repository path; FileNotFoundException when there is none. Where no repository is registered
   * (the test mains TestLauncher, TestDocxDPI), the path names a local file.
   */
  def getRawReport(path: String): RawReport =
    val found = scala.util.Try(Elixir.get[RMLRepository]).toOption match
      case Some(repository) => repository.getFile(path).filter(_.isData).map(_.getInputStream)
      case None             => Some(java.io.File(path)).filter(_.isFile).map(java.io.FileInputStream(_))
    RawReport.read(path, found.getOrElse(throw new FileNotFoundException(s"No report $path")))

  /** Renders into os, logging into the current job log. */
  def renderRMLWithExternalJobLog(r: RawReport, mimeType: MimeType, os: OutputStream, params: Map[String, String],
      renderDetails: Map[String, String]): Unit =
    val values = r.parameters.map((k, v) => k -> Template(v).substitute(params.lift)).toMap ++ params
    val dsm = Elixir.get[DataSourceManager]
    val tables = r.dataSources.flatMap { (name, source) =>
      Option(dsm.getDataSource(dsm, source)).map { ds =>
        val cxt = DefaultPushContext()
        cxt.setParameters(values.asJava)
        name -> DataTable.build(cxt, ds)
      }.orElse { Elixir.get[IErrorHandler].error(s"No data source $source"); None }
    }
    val counter = new CountingOutputStream(os)
    val pages = Writers.write(mimeType, Template(r.title).substitute(values.lift), tables, counter)
    JobLogging.add(JobMimeType(mimeType))
    JobLogging.add(JobRecordCount(tables.map(_._2.getRecordCount.toLong).sum))
    JobLogging.add(JobPageCount(pages))
    JobLogging.add(JobByteCount(counter.getByteCount))

  def renderReport(path: String, mimeType: MimeType, os: OutputStream, params: Map[String, AnyRef],
      rd: Map[String, String]): IJobLog =
    JobLogging.run("elx.ReportEngine") {
      renderRMLWithExternalJobLog(getRawReport(path), mimeType, os, params.map((k, v) => k -> String.valueOf(v)), rd)
    }._1

/** Writes a title and tables of records in a format; gives the page count. */
object Writers:
  type Tables = Seq[(String, DataTable)]

  def cells(t: DataTable): (Seq[String], Seq[Seq[String]]) =
    val s = t.getSchema
    val idx = 0 until s.getColumnCount()
    (idx.map(s.getColumn(_).name), t.getRecords.toSeq.map(r => idx.map(i => s.format(s.getColumnType(i), r.getData(i)))))

  def write(mimeType: MimeType, title: String, tables: Tables, os: OutputStream): Long = mimeType match
    case MimeTypes.PDF  => pdf(title, tables, os)
    case MimeTypes.DOCX =>
      val doc = new XWPFDocument()
      doc.createParagraph().createRun().setText(title)
      tables.foreach { (name, t) =>
        val (head, rows) = cells(t)
        doc.createParagraph().createRun().setText(name)
        val table = doc.createTable(rows.size + 1, head.size max 1)
        (head +: rows).zipWithIndex.foreach((row, i) => row.zipWithIndex.foreach((v, j) => table.getRow(i).getCell(j).setText(v)))
      }
      doc.write(os); doc.close(); 1
    case MimeTypes.XLSX =>
      val wb = new XSSFWorkbook()
      tables.foreach { (name, t) =>
        val (head, rows) = cells(t)
        val sheet = wb.createSheet(name)
        (head +: rows).zipWithIndex.foreach((row, i) =>
          val r = sheet.createRow(i)
          row.zipWithIndex.foreach((v, j) => r.createCell(j).setCellValue(v)))
      }
      wb.write(os); wb.close(); 1
    case MimeTypes.CSV =>
      text(os, tables.map((_, t) => cells(t)).map((h, rows) => (h +: rows).map(_.map(csv).mkString(",")).mkString("\n")).mkString("", "\n\n", "\n"))
    case MimeTypes.JSON =>
      text(os, Json.obj(("title" -> Json.fromString(title)) +: tables.map { (name, t) =>
        val (h, rows) = cells(t)
        name -> Json.arr(rows.map(r => Json.fromFields(h.zip(r.map(Json.fromString))))*)
      }*).noSpaces)
    case MimeType("text/html") =>
      def esc(s: String) = s.flatMap { case '<' => "&lt;"; case '>' => "&gt;"; case '&' => "&amp;"; case '"' => "&quot;"; case c => c.toString }
      text(os, s"<html><body><h1>${esc(title)}</h1>" + tables.map { (name, t) =>
        val (h, rows) = cells(t)
        s"<h2>${esc(name)}</h2><table><tr>${h.map(c => s"<th>${esc(c)}</th>").mkString}</tr>" +
          rows.map(r => r.map(c => s"<td>${esc(c)}</td>").mkString("<tr>", "", "</tr>")).mkString + "</table>"
      }.mkString + "</body></html>")
    case other => throw new IllegalArgumentException(s"Unsupported render type ${other.value}")

  private def csv(v: String) = if v.exists(c => c == ',' || c == '"' || c == '\n') then "\"" + v.replace("\"", "\"\"") + "\"" else v

  private def text(os: OutputStream, s: String): Long =
    val w = new OutputStreamWriter(os, UTF_8)
    w.write(s); w.flush(); 1

  /** One line a record (columns joined by " | "), on as many A4 pages as the lines need. */
  def pdf(title: String, tables: Tables, os: OutputStream): Long =
    val font = new PDType1Font(Standard14Fonts.FontName.HELVETICA)
    def safe(s: String) = s.map(c => if c >= ' ' && c < 0x7f then c else '?')
    val lines = title +: tables.flatMap { (name, t) =>
      val (h, rows) = cells(t)
      Seq("", name, h.mkString(" | ")) ++ rows.map(_.mkString(" | "))
    }
    val doc = new PDDocument()
    try
      lines.grouped(50).foreach { pageLines =>
        val page = new PDPage()
        doc.addPage(page)
        val cs = new PDPageContentStream(doc, page)
        try
          cs.beginText(); cs.setFont(font, 10); cs.setLeading(14); cs.newLineAtOffset(50, 750)
          pageLines.foreach { l => cs.showText(safe(l)); cs.newLine() }
          cs.endText()
        finally cs.close()
      }
      doc.save(os)
      doc.getNumberOfPages.toLong
    finally doc.close()

package raw:
  object RMLUtil:
    /** The report's parameters: name and (template) value. */
    def getParameters(fo: com.alvator.repository.RMLFileObject): java.util.List[java.util.Map.Entry[String, String]] =
      RawReport.read(fo.getPathString, fo.getInputStream).parameters.map((k, v) => java.util.Map.entry(k, v)).asJava
    /** The report's data sources: the name its lookups use -> the data source to load. */
    def getDataSources(fo: com.alvator.repository.RMLFileObject): Map[String, String] =
      RawReport.read(fo.getPathString, fo.getInputStream).dataSources.toMap

  package model:
    final class RawReport(val path: String, val title: String, val parameters: Seq[(String, String)],
        val dataSources: Seq[(String, String)]):
      /** The declared value of a parameter; null when the report has none. */
      def getParameterValue(name: String): String = parameters.collectFirst { case (`name`, v) => v }.orNull

    object RawReport:
      def read(path: String, in: InputStream): RawReport =
        val xml = try scala.xml.XML.load(in) finally in.close()
        RawReport(path, (xml \@ "title"),
          (xml \ "parameter").map(p => (p \@ "name") -> p.text),
          (xml \ "datasource").map(d => (d \@ "name") -> (d \@ "source")))

  package property:
    trait IPropertyTypeList
    class UiPropertyTypeList extends IPropertyTypeList
    class MasterPropertyList extends com.alvator.property.IMasterPropertyList
