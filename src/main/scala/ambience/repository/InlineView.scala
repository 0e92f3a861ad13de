/*
 * Serves a stored file to a user for inline display in the browser. The handler reads the `path`
 * query parameter and loads the bytes through DiskRepositoryAPI, then passes them to
 * buildResponse. Markdown files are rendered to HTML with GitHub-style tables and wrapped in a
 * full page; every other file is sent unchanged with a MIME type guessed from its path. A missing
 * parameter gives a bad-request response, and any failure while loading or building the response
 * gives not-found.
 */
package ambience
package repository

import ambience.module.UserDB.User
import com.alvator.arch.{DataBytes, LoggingHelper2, MimeInfo, Path}
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler, Headers, NotFoundResponse}
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.{Gravity, GravityResponse}
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

import scala.util.Try

class InlineView() extends LoggingHelper2 {
  import Gravity._

  def getInline(user: User): Handler = request => {
    request.parameter("path") match {
      case Some(pathString) =>
        val path = Path(pathString)
        DiskRepositoryAPI.readFileT(user, path)
          .map{ bytes =>
            log.info(s"${user.name} viewing $path (${bytes.length} bytes)")
            buildResponse(path, bytes)
          }
          .onErrorRecover { case _ => NotFoundResponse() }
      case None => BadRequestResponseT("Missing parameter 'path'")
    }
  }

  def buildResponse(path: Path, bytes: Array[Byte]): GravityResponse = {
    val cd = ContentDisposition.inline(path.name)
    // The check ignores case, so "README.MD" is rendered. A path with no extension gives None,
    // which contains nothing, so it is sent raw.
    if (!path.extension.map(_.toLowerCase).contains("md")) {
      // not markdown, just return the raw bytes
      val ct = Header.ContentType(MimeInfo.mimeType(path).value)
      val headers = Headers(ct, cd)
      GravityResponse(headers = headers, body = DataBytes(bytes))
    } else { // try to render to html
      val md = new String(bytes, Gravity.UTF_8)
      InlineView.MarkdownTransformer.transform(md) match {
        case Right(value) =>
          val html = fixBase(value)
          GravityResponse.html(html).withHeader(cd)
        case Left(ex) =>
          // If rendering fails, the exception text and then the original markdown are sent as
          // plain text, so the content can still be read.
          GravityResponse.text(s"[$ex]\n\n$md").withHeader(cd)
      }
    }
  }

  /**
   * Rendered markdown is only a fragment, so it is wrapped in a complete document. Its base href
   * of "../.." makes relative links in the page resolve two levels above the request URL.
   */
  def fixBase(html: String): String = {
    """<!DOCTYPE html>
        |<html>
        |<head>
        |<base href="../..">
        |</head>
        |<body>
        |""".stripMargin + html + "\n</body>\n</html>"
  }

}

object InlineView {
  /** Markdown (with GitHub's tables) to HTML. */
  object MarkdownTransformer {
    /**
     * These are built once, on the first transform, and then shared. The parser and the renderer
     * take the same extension list so that tables are both parsed and rendered.
     */
    private lazy val extensions = java.util.List.of(TablesExtension.create())
    private lazy val parser     = Parser.builder.extensions(extensions).build
    private lazy val renderer   = HtmlRenderer.builder.extensions(extensions).build

    /**
     * Try catches exceptions from both parsing and rendering and returns them as Left.
     */
    def transform(md: String): Either[Throwable, String] = Try(renderer.render(parser.parse(md))).toEither
  }
}
