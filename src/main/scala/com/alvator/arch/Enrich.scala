package com.alvator.arch

import java.io.{File, InputStream, OutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

/** Reading a file whole, whether it lies under a folder, and copying a stream. */
implicit class enrichFile(val file: File) extends AnyVal {
  def text: String = new String(data, UTF_8)

  def data: Array[Byte] = Files.readAllBytes(file.toPath)

  /** True when the file lies somewhere below base (not base itself), after resolving "..", links and the like. */
  def isChildOf(base: File): Boolean = {
    val f = file.getCanonicalFile.toPath
    val b = base.getCanonicalFile.toPath
    f != b && f.startsWith(b)
  }
}

implicit class enrichString(val s: String) extends AnyVal {
  def toOptFloat: Option[Float] = s.trim.toFloatOption

  /** The string, unless it is blank. */
  def opt: Option[String] = Option(s).filter(_.trim.nonEmpty)
}

implicit class enrichInputStream(val in: InputStream) extends AnyVal {
  /** Copies the rest of the stream to os, closing neither; gives the number of bytes copied. */
  def copyTo(os: OutputStream): Long = in.transferTo(os)

  /** The rest of the stream (of a zip stream: the rest of its current entry). */
  def contents(): Array[Byte] = in.readAllBytes()
}
