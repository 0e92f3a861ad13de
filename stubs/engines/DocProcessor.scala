// Stands in for the DOCX template processor (com.alvator.opc, docprocessor). A template is a DOCX whose text holds
// ${name} (or ${name|type|default}) fields, filled from the render parameters, and table rows holding
// ${data:<source>:<column>} fields, repeated once for each record of the data source <source> (README, "Reports").
// elx-end-timeout etc. are read from the document's custom properties (docProps/custom.xml).
package com.alvator.opc

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, IOException, OutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.{ZipEntry, ZipException, ZipInputStream, ZipOutputStream}

import scala.collection.mutable
import scala.jdk.CollectionConverters.*

import com.alvator.arch.param.Template

object ZipReader:
  class FileFormatException(msg: String) extends IOException(msg)

  /** The entries of a ZIP in their order; FileFormatException when the bytes are no ZIP. */
  def read(bytes: Array[Byte]): Seq[(String, Array[Byte])] =
    val zin = new ZipInputStream(new ByteArrayInputStream(bytes))
    val out = mutable.ArrayBuffer.empty[(String, Array[Byte])]
    try
      Iterator.continually(zin.getNextEntry).takeWhile(_ != null).foreach(e => out += e.getName -> zin.readAllBytes())
    catch case ex: ZipException => throw new FileFormatException(s"Not a DOCX file: ${ex.getMessage}")
    finally zin.close()
    if out.isEmpty then throw new FileFormatException("Not a DOCX file: no ZIP entries")
    out.toSeq

package docprocessor:
  import com.alvator.data2.DataTable

  /** What the processor reads besides the template: data sources and repository files. */
  trait ResourceLoader:
    def generateData(dataName: String, props: java.util.Map[String, String]): DataTable
    def getStringContents(name: String): String
    def getByteContents(name: String): Array[Byte]

  /** State of one render (none is kept by the stand-in). */
  class DocRenderContext:
    def dispose(): Unit = ()

  class Processor(bytes: Array[Byte], loader: ResourceLoader):
    import Processor.*

    private val entries = ZipReader.read(bytes)
    if !entries.exists(_._1 == Document) then throw new ZipReader.FileFormatException(s"Not a DOCX file: no $Document")

    /** The parts whose text holds fields, with the runs of each field-holding paragraph joined. */
    private lazy val parts: Map[String, String] = entries.collect {
      case (name, b) if TextPart.matches(name) => name -> joinRuns(new String(b, UTF_8))
    }.toMap

    /** The template's fields (not data fields): name -> field text. */
    def getParameters(): java.util.Map[String, String] =
      val m = new java.util.LinkedHashMap[String, String]()
      parts.values.foreach(x => Field.findAllMatchIn(texts(x)).filterNot(_.group(1).startsWith("data:")).foreach(f => m.put(f.group(1), f.matched)))
      m

    /** A custom document property; null when the template has none of that name. */
    def getParameterValue(name: String): String =
      entries.find(_._1 == "docProps/custom.xml").flatMap { (_, b) =>
        val xml = scala.xml.XML.loadString(new String(b, UTF_8))
        (xml \ "property").find(_ \@ "name" == name).map(_.text)
      }.orNull

    /** Writes the template with its fields filled: DOCX only (no PDF converter here). */
    def render(cxt: DocRenderContext, props: java.util.Map[String, String], os: OutputStream): Unit =
      Option(props.get("mimeType")).filterNot(_ == DocxMime).foreach(m => throw new UnsupportedOperationException(s"Can't render DOCX as $m"))
      val values = props.asScala.toMap
      val zout = new ZipOutputStream(os)
      entries.foreach { (name, b) =>
        zout.putNextEntry(new ZipEntry(name))
        zout.write(parts.get(name).map(x => fill(fillRows(x, props), values.lift).getBytes(UTF_8)).getOrElse(b))
        zout.closeEntry()
      }
      zout.finish()

    /** Each table row with data fields, once for each record of its source. */
    private def fillRows(xml: String, props: java.util.Map[String, String]): String =
      Row.replaceAllIn(xml, row => DataField.findFirstMatchIn(row.matched) match
        case None => scala.util.matching.Regex.quoteReplacement(row.matched)
        case Some(f) =>
          val table = loader.generateData(f.group(1), props)
          val s = table.getSchema
          scala.util.matching.Regex.quoteReplacement(table.getRecords.map { r =>
            fill(row.matched, key => DataField.findFirstMatchIn("${" + key + "}").filter(_.group(1) == f.group(1))
              .map(_.group(2)).map(s.getColumnIndex).filter(_ >= 0).map(i => s.format(s.getColumnType(i), r.getData(i))))
          }.mkString))

  object Processor:
    val Document = "word/document.xml"
    val DocxMime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    private val TextPart = """word/(document|header\d*|footer\d*)\.xml""".r
    private val Field = """\$\{([^}]*)\}""".r
    private val DataField = """\$\{data:([^:}]+):([^}]+)\}""".r
    private val Paragraph = """(?s)<w:p[ >].*?</w:p>""".r
    private val Row = """(?s)<w:tr[ >].*?</w:tr>""".r
    private val Text = """(?s)<w:t(?: [^>]*)?>(.*?)</w:t>""".r

    private def texts(xml: String): String = Text.findAllMatchIn(xml).map(_.group(1)).mkString

    /** A paragraph whose fields are split over runs gets its whole text in its first run. */
    def joinRuns(xml: String): String =
      Paragraph.replaceAllIn(xml, p =>
        val all = texts(p.matched)
        val joined =
          if !all.contains("${") then p.matched
          else
            var first = true
            Text.replaceAllIn(p.matched, _ =>
              val t = if first then s"""<w:t xml:space="preserve">$all</w:t>""" else "<w:t></w:t>"
              first = false
              scala.util.matching.Regex.quoteReplacement(t))
        scala.util.matching.Regex.quoteReplacement(joined))

    /** The fields of the XML text filled (XML-escaped) where the lookup has a value. */
    def fill(xml: String, lookup: String => Option[String]): String =
      Template(xml).substitute(k => lookup(k).map(escape))

    def escape(s: String): String = s.flatMap {
      case '<' => "&lt;"; case '>' => "&gt;"; case '&' => "&amp;"; case '"' => "&quot;"; case c => c.toString
    }
