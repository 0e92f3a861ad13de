/*
 * Groups the file-handling ETL step builders into one category, registers them, and checks file
 * access against configured readable and writable base directories. Both directory lists are read
 * once from the "elixir.data.file" config section and made canonical. canRead and canWrite make
 * each queried file canonical in the same way before matching it. getMimeType maps a file's
 * extension to a MimeType.
 */
package ambience
package etl.file

import etl._
import etl.result.FileSystemReader

import com.alvator.arch._

import java.io.File

import scala.jdk.CollectionConverters._

object FileCategory extends ETLNodeCategory with com.alvator.arch.LoggingHelper2 {
  val systemConfig: SystemConfig = Elixir.get[SystemConfig]

  def register(): Unit =
    // Hands every builder in all to StepBuilderRegistry; definition exposes the same builders'
    // step types under the category key.
    all.foreach(StepBuilderRegistry.register)

  private val fileConfig = systemConfig.config.getConfig("elixir.data.file")

  lazy val definition =
    ETLStepCategory(
      "Category.file", // i18n Key
      all.map(builder => builder.stepType)
    )

  def canRead(f: File): Boolean = {
    // Canonicalizing resolves ".." segments and symlinks, so base/../other is judged by where it
    // really points, just as the stored entries were.
    val test = f.getCanonicalFile
    val ret  = FileReadable.exists(f => test == f || test.isChildOf(f))

    // On refusal, the checked path and each allowed base are logged to help trace configuration.
    if (!ret) {
      log.info("canRead: " + f.getCanonicalPath)
      log.info("Does not match:\n" + FileReadable.map(_.getCanonicalPath).mkString("\n"))
    }

    ret
  }

  def canWrite(f: File): Boolean = {
    val test = f.getCanonicalFile
    // Same matching rule as canRead, against the writable list.
    val ret = FileWritable.exists(f => {
      test == f || test.isChildOf(f)
    })

    if (!ret) {
      log.info("canWrite: " + f.getCanonicalPath)
      log.info("Does not match:\n" + FileWritable.map(_.getCanonicalPath).mkString("\n"))
    }

    ret
  }

  def getMimeType(f: File): MimeType = {
    val name = f.getName
    // When there is no dot, lastIndexOf gives -1, so "README" yields the whole name; "data.tar.gz"
    // yields "gz".
    val ext  = name.substring(name.lastIndexOf(".") + 1)

    MimeInfo.mimeType(ext)
  }

  lazy val all: List[Builder] = List(
    DirectoryDeleter,
    DirectoryFieldDeleter,
    DirectoryReader,
    FileChunkReader,
    FileDeleter,
    FileChunkFieldReader,
    FileFieldAppender,
    FileFieldCopier,
    FileFieldDeleter,
    FileFieldMover,
    FileFieldReader,
    FileFieldWriter,
    FileReader,
    FileSystemReader,
    FileUnzipper,
    FileWriter,
    FileZipper,
    FileZipperAES,
    LineDelimitedFileFieldReader,
    LineDelimitedFileReader,
    ZipWriter
  )

  // Canonical base locations; a file is allowed if it is one of them or lies beneath one
  val FileReadable: List[File] = fileConfig.getStringList("readable").asScala.map(new File(_).getCanonicalFile).toList

  val FileWritable: List[File] = fileConfig.getStringList("writable").asScala.map(new File(_).getCanonicalFile).toList
}
