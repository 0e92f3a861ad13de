package ambience.testkit

/** A multipart/form-data body: "file" parts are sent as an uploaded file, the others as plain fields. */
object Multipart {
  val Boundary = "elx-test-boundary"
  val Header: Map[String, String] = Map("Content-Type" -> s"multipart/form-data; boundary=$Boundary")

  def apply(parts: Seq[(String, String)], fileName: String = "upload.json"): String =
    parts.map { case (name, value) =>
      val disposition = if (name == "file") s"""form-data; name="file"; filename="$fileName"""" else s"""form-data; name="$name""""
      s"--$Boundary\r\nContent-Disposition: $disposition\r\n\r\n$value\r\n"
    }.mkString + s"--$Boundary--\r\n"
}
