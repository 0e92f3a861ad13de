/*
 * Extracts a zip overlay into the current working directory. main resolves the archive through
 * getFile, then walks each entry, creating directories and copying file contents, while isWithin
 * skips any entry whose canonical path leaves the working directory. A missing argument prints
 * usage and returns -1.
 */
package ambience.cli

import java.io.{File, FileOutputStream}
import java.util.zip.ZipFile

import com.alvator.arch._

import scala.util.Try

object AddOverlay extends CommandProcessor with LoggingHelper2 {
  val name  = "add-overlay"
  val help  = "Adds an overlay to the Ambience deployment."
  val usage = s"$name <overlay-file>"

  def main(params: Seq[String]): Int = params.headOption match {
    case Some(filename) =>
      val file = getFile(filename)
      val zip  = new ZipFile(file)
      // Made canonical so that isWithin compares resolved paths on both sides.
      val baseDir = new File(".").getCanonicalFile
      zip.stream forEach { entry =>
        val name = entry.getName
        val file = new File(name)
        if (!isWithin(baseDir, file)) {
          log.error(s"Skipping entry $name, it resolves outside ${baseDir.getAbsolutePath}")
        } else if (entry.isDirectory) {
          log.info(s"Extracting directory ${file.getAbsolutePath}")
          file.mkdir()
        } else {
          log.info(s"Extracting file ${file.getAbsolutePath} (${entry.getSize} bytes)")
          // Wrapped in Try because a top-level entry has no parent, and getParentFile then returns
          // null.
          Try(file.getParentFile.mkdirs())
          ARM.run { arm =>
            val os = arm.manage(new FileOutputStream(file))
            zip.getInputStream(entry).copyTo(os)
          }
        }
      }
      log.info("Overlay Deployed")
      0

    case None =>
      println(usage)
      -1
  }

  /**
   * Path.startsWith matches whole name elements. An entry ../x resolving above the base is
   * rejected, and /app2 never passes for base /app.
   */
  private def isWithin(baseDir: File, file: File): Boolean =
    file.getCanonicalFile.toPath.startsWith(baseDir.toPath)

  // Relative names that aren't an existing file are looked up in the "bin" directory
  def getFile(filename: String): File = {
    val file = new File(filename)
    if (file.isAbsolute) file
    else if (file.exists && file.isFile) file
    else {
      val binDir = new File("bin")
      if (binDir.exists && binDir.isDirectory)
        new File(binDir, filename)
      else
        file
    }
  }
}
