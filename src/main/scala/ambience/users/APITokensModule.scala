/*
 * Serves the API Tokens module's web pages and scripts to a user who has passed the module check.
 * The public route wraps authRoute in withModUser with the module id. authRoute then joins the
 * code loader's script route, a localized index page, a launcher script and the user's document
 * routes into one handler. The document routes come from a UUIDDocumentRoute built over an
 * APITokensManager that receives this module.
 */
package ambience.users

import java.io.File

import ambience.codex.UUIDDocumentRoute
import ambience.framework.{ HtmlResponseBuilder, ElxFrameJs }
import ambience.module.{ ProjectConfig, RouteHelper, Module }
import ambience.module.RouteHelper.{ lookup, withModUser }
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{ AuditAppender, Component }
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity.{ GET, Handler, NotFoundResponse }
import com.alvator.gravity.GravityRoute.{ path, pathOnly }
import com.alvator.gravity.GravitySystem.fromRoutes
import com.alvator.gravity.GravityRequest
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.I18N.getAcceptLanguage
import com.alvator.webserver.{ CodeLoader, DynamicCodeLoader, WebReply }
import monix.eval.Task

class APITokensModule(projectConfig: ProjectConfig,
                      val auditAppender: AuditAppender,
                      webReply: WebReply,
                      val codexDB: CodexDB) extends Module with LoggingHelper2 {

  val id = "api-tokens"
  val name = "API Tokens"
  val url = "api-tokens/index.html"

  /**
   * The client script path and the project's web root dir set up the DynamicCodeLoader below.
   */
  lazy val codeLoaderOptions = new Options {
    def WebScript = "js/elx-users-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  }
  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  lazy val apiManager = new APITokensManager(this)

  lazy val docRoute = new UUIDDocumentRoute(apiManager, "mod-api-tokens")

  lazy val route: Handler =
    withModUser(id)(authRoute)

  /**
   * Inside the s-interpolator, $$ gives one $, so the text keeps ${i18n:ui,users} and
   * ${elx-parameters} as Template placeholders and $(document) for jQuery.
   */
  val JSLogic = Template(
    s"""
      |elx = {};
      |elx.i18n = $${i18n:ui,users};
      |elx.parameters = $${elx-parameters}
      |$$(document).ready(function() { new APITokensLauncher(); } );
      |""".stripMargin)

  /**
   * Language comes from the Accept-Language header, and the template is rendered inside a Task.
   * When buildHtml yields nothing, the reply is NotFoundResponse.
   */
  def buildIndexHtml(lookup: PartialFunction[String, String]): Handler = (request: GravityRequest) => {
    val lang = getAcceptLanguage(request)
    Task {
      RouteHelper.webReply.buildHtml("users/_apitokens.html", lang, lookup)
          .map(content => HtmlResponseBuilder(content))
          .getOrElse(NotFoundResponse())
    }
  }

  /**
   * lookup(codeLoader, user) supplies the lookup partial function to the overload above.
   */
  def buildIndexHtml(codeLoader: CodeLoader, dir: String)(user: User): Handler =
    lookup(codeLoader, user)(buildIndexHtml)

  /**
   * The trailing underscore leaves the User list unapplied, so indexHtml is a User => Handler.
   */
  lazy val indexHtml = buildIndexHtml(codeLoader, id) _

  /**
   * The docRoute routes for this user are added after the three fixed routes.
   */
  def authRoute(user: User): Handler = fromRoutes(
    List(
      codeLoader.route,
      path("index.html", indexHtml(user)),
      pathOnly(GET, "elx-launcher.js", withModUser(id) { (user: User) =>
        ElxFrameJs(codeLoader, JSLogic)(user) })
    ) ++ docRoute.routes(user)
  )

}
