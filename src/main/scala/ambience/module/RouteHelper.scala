package ambience.module

import ambience.framework.HtmlResponseBuilder
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.{ForbiddenHandler, Handler, NotFoundResponse}
import com.alvator.gravity.GravityRequest
import com.alvator.webserver.{Avatar, CodeLoader, I18N, WebReply}
import monix.eval.Task

import scala.annotation.targetName

/**
 * What module routes share: the signed-in user (through the registered CustomOAuth2Client), the module privilege
 * check, the template lookup of index pages and scripts, and the index page itself. The several call shapes are
 * the ones module code uses.
 */
object RouteHelper extends LoggingHelper2 {

  type PF = PartialFunction[String, String]

  lazy val webReply: WebReply = Elixir.get[WebReply]

  private lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]
  private lazy val avatar: Avatar = new Avatar(projectConfig)

  // looked up per request: module routes are built before everything they use is registered
  private def oAuth2Client: CustomOAuth2Client = Elixir.get[CustomOAuth2Client]

  /** The signed-in user (else the client's login redirect or 401). */
  def withUser(fn: User => Handler): Handler = request => oAuth2Client.approveWithUser(fn)(request)

  /** The signed-in user, if any. */
  def withOptUser(fn: Option[User] => Handler): Handler = request => oAuth2Client.optAuthenticated(fn)(request)

  /** The signed-in user holding privilege "mod-<id>"; others get 403. */
  def withModUser(id: String)(fn: User => Handler): Handler = withUser { user =>
    if (user.privileges.contains("mod-" + id)) fn(user)
    else { request =>
      log.warn(s"${user.name} lacks mod-$id for ${request.path}")
      ForbiddenHandler(request)
    }
  }

  @targetName("withModUser2")
  def withModUser(id: String, fn: User => Handler): Handler = withModUser(id)(fn)

  /** The values index pages and scripts fill in: user, project, client script, elx-parameters and i18n texts. */
  def lookup(codeLoader: CodeLoader, user: User, request: GravityRequest): PF = {
    val language = I18N.getAcceptLanguage(request)
    ElxParameters.lookup(projectConfig, user, avatar, codeLoader, language).orElse(I18N.lookup(language))
  }

  @targetName("lookupRequest")
  def lookup(codeLoader: CodeLoader, user: User)(request: GravityRequest): PF = lookup(codeLoader, user, request)

  @targetName("lookupUserRequest")
  def lookup(codeLoader: CodeLoader)(user: User, request: GravityRequest): PF = lookup(codeLoader, user, request)

  /** The handler that fn makes from this request's lookup. */
  def lookup(codeLoader: CodeLoader, user: User, fn: PF => Handler): Handler =
    request => fn(lookup(codeLoader, user, request))(request)

  @targetName("lookupHandler")
  def lookup(codeLoader: CodeLoader, user: User)(fn: PF => Handler): Handler = lookup(codeLoader, user, fn)

  /** The page "<dir>/_index.html" of the web root, filled from extras and then the lookup; 404 when it is missing. */
  def buildIndexHtml(codeLoader: CodeLoader, dir: String, extras: Map[String, String], user: User): Handler =
    request => Task {
      val language = I18N.getAcceptLanguage(request)
      webReply.buildHtml(s"$dir/_index.html", language, extras.orElse(lookup(codeLoader, user, request)))
        .map(HtmlResponseBuilder(_)).getOrElse(NotFoundResponse)
    }

  def buildIndexHtml(codeLoader: CodeLoader, dir: String, user: User): Handler =
    buildIndexHtml(codeLoader, dir, Map.empty[String, String], user)

  @targetName("buildIndexHtmlExtras")
  def buildIndexHtml(codeLoader: CodeLoader, dir: String, extras: Map[String, String])(user: User): Handler =
    buildIndexHtml(codeLoader, dir, extras, user)

  @targetName("buildIndexHtmlCurried")
  def buildIndexHtml(codeLoader: CodeLoader)(dir: String)(user: User): Handler =
    buildIndexHtml(codeLoader, dir, Map.empty[String, String], user)

  @targetName("buildIndexHtmlCurriedExtras")
  def buildIndexHtml(codeLoader: CodeLoader)(dir: String)(extras: Map[String, String])(user: User): Handler =
    buildIndexHtml(codeLoader, dir, extras, user)
}
