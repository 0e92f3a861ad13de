/*
 * Serves the privileges admin module as Gravity routes: the client script loader, an index page
 * and a launcher script, both wrapped by withModUser with the module id, and a catch-all route
 * that passes accessible users to a DocumentRoute over a PrivilegesManager on the Codex database.
 * Most members are lazy, so nothing is built until route is first read.
 */
package ambience.users

import ambience.codex.DocumentRoute
import ambience.framework.{AdminCollections, ElxFrameJs, HtmlResponseBuilder}
import ambience.module.UserDB.User
import ambience.module.{Module, ProjectConfig, RouteHelper}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, I18N, WebReply}
import monix.eval.Task

/**
  * Module for manipulating privileges
  */
class PrivilegesModule(
    projectConfig: ProjectConfig,
    webReply: WebReply,
    val codexDB: CodexDB
) extends Module with LoggingHelper2 {
  import RouteHelper._

  val id = "privileges"
  val name = "Privileges"
  val url = s"$id/index.html"

  lazy val codeLoaderOptions = new CodeLoader.Options() {
    def WebScript = "js/elx-users-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)
  lazy val privilegesT = AdminCollections.privilegesT
  lazy val usersT = AdminCollections.usersT

  lazy val privilegeManager = new PrivilegesManager(codexDB)
  lazy val docRoute = new DocumentRoute(privilegeManager, writeGroup = "mod-privileges")

  lazy val route = GravitySystem.fromRoutes(routes)

  /**
   * The ${...} placeholders are left for Template to fill, and the script constructs
   * PrivilegesLauncher once the page is ready.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,users};
      |elx.parameters = ${elx-parameters}
      |$(document).ready(function() { new PrivilegesLauncher(); } );
      |""".stripMargin
  )

  /**
   * Renders users/_privileges.html in the request's Accept-Language inside a Task, so the work
   * runs only when the task runs, and returns NotFoundResponse when buildHtml yields nothing.
   */
  def buildIndexHtml(lookup: PartialFunction[String, String]): Gravity.Handler = { request =>
    val lang = I18N.getAcceptLanguage(request)

    Task {
      RouteHelper.webReply.buildHtml("users/_privileges.html", lang, lookup).
        map(HtmlResponseBuilder(_)).
        getOrElse(NotFoundResponse())
    }
  }

  /**
   * Curried so that indexHtml can fix the loader and id now and take the user per request.
   */
  def buildIndexHtml(codeLoader: CodeLoader, dir: String)(user: User): Gravity.Handler =
    lookup(codeLoader, user, buildIndexHtml)

  lazy val indexHtml: User => Gravity.Handler = buildIndexHtml(codeLoader, id)

  /**
   * The catch-all `all` route is listed after the specific paths.
   */
  lazy val routes = List(
    codeLoader.route,

    GravityRoute.path(
      "index.html",
      withModUser(id, indexHtml)
    ),

    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id, { implicit user =>
      ElxFrameJs(codeLoader, JSLogic)(user)
    })),

    GravityRoute.all(CommonLogic.accessibleUser(user => docRoute.route(user).handler))
  )
}
