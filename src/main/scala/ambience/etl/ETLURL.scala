package ambience.etl

import java.io.{File, FileInputStream, InputStream}
import java.net.URI

/**
 * Where a reader step reads from: a path or file: URL (a local file, which the step checks against its readable
 * folders) or any other URL. ${path} in it is replaced by the record's value.
 */
final case class ETLURL(doc: ETLRecord, url: String) {
  lazy val resolved: String = Util.substituteDocumentValues(url, doc)

  private lazy val uri: Option[URI] = scala.util.Try(new URI(resolved)).toOption.filter(u => Option(u.getScheme).exists(_.length > 1))

  lazy val optFile: Option[File] = uri match {
    case Some(u) if u.getScheme == "file" => Some(new File(u).getCanonicalFile)
    case Some(_)                          => None
    case None                             => Some(new File(resolved).getCanonicalFile)
  }

  def openStream(): InputStream = optFile match {
    case Some(f) => new FileInputStream(f)
    case None    => uri.get.toURL.openStream()
  }
}

/** The files, under the given folders, that a reader step may offer. */
object DataInUrl {
  def load(roots: List[File], extension: String): List[String] = {
    def walk(f: File): List[File] =
      if (f.isDirectory) Option(f.listFiles).toList.flatten.sortBy(_.getName).flatMap(walk)
      else if (f.getName.toLowerCase.endsWith(extension.toLowerCase)) List(f)
      else Nil
    roots.flatMap(walk).map(_.getPath)
  }
}
