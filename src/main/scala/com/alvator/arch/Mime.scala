package com.alvator.arch

/** A MIME type such as "application/pdf". */
final case class MimeType(value: String)

object MimeTypes {
  val PDF: MimeType = MimeType("application/pdf")
  val DOCX: MimeType = MimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
  val XLSX: MimeType = MimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
  val JSON: MimeType = MimeType("application/json")
  val XPS: MimeType = MimeType("application/vnd.ms-xpsdocument")
  val CSV: MimeType = MimeType("text/csv")
  val PNG: MimeType = MimeType("image/png")
  val JPEG: MimeType = MimeType("image/jpeg")
  val GIF: MimeType = MimeType("image/gif")

  private val Archives = Set("application/zip", "application/x-zip-compressed", "application/x-zip")

  /** A zip archive (such as an HTML report with its files). */
  def isArchiveMimeType(mt: MimeType): Boolean = Archives.contains(mt.value.toLowerCase)
}

/** MIME types by file extension, and back. */
object MimeInfo {
  val Default: MimeType = MimeType("application/octet-stream")

  private val table: List[(String, MimeType)] = List(
    "pdf" -> MimeTypes.PDF, "docx" -> MimeTypes.DOCX, "xlsx" -> MimeTypes.XLSX, "json" -> MimeTypes.JSON,
    "xps" -> MimeTypes.XPS, "csv" -> MimeTypes.CSV, "png" -> MimeTypes.PNG, "jpg" -> MimeTypes.JPEG,
    "jpeg" -> MimeTypes.JPEG, "gif" -> MimeTypes.GIF, "zip" -> MimeType("application/zip"),
    "html" -> MimeType("text/html"), "htm" -> MimeType("text/html"), "txt" -> MimeType("text/plain"),
    "css" -> MimeType("text/css"), "js" -> MimeType("text/javascript"), "xml" -> MimeType("application/xml"),
    "svg" -> MimeType("image/svg+xml"), "ico" -> MimeType("image/x-icon"), "webp" -> MimeType("image/webp"),
    "tif" -> MimeType("image/tiff"), "tiff" -> MimeType("image/tiff"), "bmp" -> MimeType("image/bmp"),
    "woff" -> MimeType("font/woff"), "woff2" -> MimeType("font/woff2"), "ttf" -> MimeType("font/ttf"),
    "doc" -> MimeType("application/msword"), "xls" -> MimeType("application/vnd.ms-excel"),
    "pptx" -> MimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    "rml" -> MimeType("application/xml"), "md" -> MimeType("text/markdown"), "bin" -> Default)

  private val byExt: Map[String, MimeType] = table.toMap

  /** The first extension listed for a type wins (jpg for JPEG). */
  private val byType: Map[String, String] = table.reverse.map((ext, mt) => mt.value -> ext).toMap

  /** From an extension, with or without its dot, in any case; unknown ones give application/octet-stream. */
  def mimeType(ext: String): MimeType = byExt.getOrElse(ext.stripPrefix(".").toLowerCase, Default)

  def mimeType(path: Path): MimeType = path.extension.map(mimeType).getOrElse(Default)

  /** The extension with its dot (".pdf"), as Path.withExtension takes it; "" for an unknown type. */
  def extension(mt: MimeType): String = byType.get(mt.value.toLowerCase).map("." + _).getOrElse("")
}
