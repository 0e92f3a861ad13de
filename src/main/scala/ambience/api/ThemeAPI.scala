package ambience.api

import com.alvator.arch.{DataBytes, Path}
import com.alvator.codex.CodexFilter
import com.alvator.webserver.I18N.Language
import monix.eval.Task

trait ThemeAPI {

  /** Get the content of an active theme, if available.
    *
    * @param path Path of content requested.
    * @param language Language requested.
    *
    * @return
    * The content of the path, if available.
    */
  @deprecated(since = "8.1.11")
  def content(path: String, language: Language): Option[DataBytes]

  /**
   * Default ignores etags and never yields NotChanged; it wraps the deprecated content lookup,
   * giving Bytes without an etag, or NotFound when content returns None.
   */
  def contentT(path: String, language: Language, etags: Set[String]): Task[ThemeAPI.ThemeResponse] =
    Task(content(path, language).map(ThemeAPI.Bytes(_, None)).getOrElse(ThemeAPI.NotFound))

  def activeTheme(): Task[Option[ThemeAPI.ThemeId]]

  def webCollectionFiles(
    themeId: ThemeAPI.ThemeId,
    filter: CodexFilter,
  ): Task[List[ThemeAPI.WebColFileInfo]]

}

object ThemeAPI {

  sealed trait ThemeResponse
  final case class Bytes(full: DataBytes, optEtag: Option[String]) extends ThemeResponse
  final case class NotChanged(etag: String) extends ThemeResponse
  case object NotFound extends ThemeResponse

  /**
   * bytes is an Array, so case-class equality and hashCode compare it by reference, not contents.
   */
  final case class WebColFileInfo(id: String, root: String, path: Path, inWebFolder: Boolean, bytes: Array[Byte])

  final case class ThemeId(value: String)

}
