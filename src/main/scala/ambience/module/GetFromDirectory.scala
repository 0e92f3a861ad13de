package ambience.module

import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

import com.alvator.arch.{DataBytes, MimeInfo}
import com.alvator.gravity.Gravity.{GET, Header, Headers, NotFoundResponse, NotFoundResponseT, Path, Status}
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.webserver.ETagHandler
import monix.eval.Task

import scala.util.Try

/** Serves the files of a folder for GET requests that no route took. */
trait GetFromDirectory extends (GravityRequest => Task[GravityResponse])

/** The file at the request's unmatched path below dir, with an ETag; 404 for anything else, or outside dir. */
class GetFromDirectoryImpl(dir: File) extends GetFromDirectory {

  private lazy val root = dir.getCanonicalFile

  def apply(request: GravityRequest): Task[GravityResponse] =
    if (request.method != GET) NotFoundResponseT
    else file(request.unmatchedPath) match {
      case Some(f) =>
        val contentType = MimeInfo.mimeType(f.getName.substring(f.getName.lastIndexOf('.') + 1)).value
        val response = GravityResponse(Status.OK,
          Headers(Header.ContentType(if (contentType.startsWith("text/")) contentType + "; charset=UTF-8" else contentType)),
          DataBytes(f))
        ETagHandler(java.lang.Long.toHexString(f.lastModified) + "-" + f.length)(_ => Task.now(response))(request)
      case None => Task.now(NotFoundResponse)
    }

  private def file(path: Path): Option[File] = {
    val names = path.segments.map(s => Try(URLDecoder.decode(s.value.replace("+", "%2B"), UTF_8)).getOrElse(""))
    val safe = names.nonEmpty && names.forall(n => n.nonEmpty && n != "." && n != ".." && !n.exists("/\\\u0000".contains(_)))
    if (!safe) None
    else {
      val f = names.foldLeft(root)(new File(_, _))
      Some(f).filter(f => f.isFile && f.getCanonicalFile.toPath.startsWith(root.toPath))
    }
  }
}
