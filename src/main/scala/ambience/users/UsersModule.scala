/*
 * Builds the users module's web routes: the client script served through a dynamic code loader, an
 * index page and launcher script open only to users allowed in this module, a bulk route over the
 * "Users" Codex collection, and an audited document route for any other request. Most members are
 * lazy, so loaders, routes and the collection task are built on first use.
 */
package ambience.users

import java.io.File

import com.alvator.webserver.DynamicCodeLoader

import com.alvator.api.AuditAPI
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.gravity.Gravity
import com.alvator.gravity.GravityRoute
import com.alvator.gravity.GravitySystem
import com.alvator.webserver.CodeLoader
import com.alvator.webserver.I18N
import monix.eval.Task

import ambience.codex.AuditedDocumentRoute
import ambience.framework.ElxFrameJs
import ambience.framework.HtmlResponseBuilder
import ambience.module.Module
import ambience.module.ProjectConfig
import ambience.module.RouteHelper
import ambience.module.UserDB

class UsersModule(projectConfig: ProjectConfig,
                  val auditAppender: AuditAPI.AuditAppender,
                  val codexDB: CodexDB)
    extends Module with LoggingHelper2 {
  import GravityRoute.{all, path, pathOnly, pathPrefix}
  import CommonLogic._
  import RouteHelper._
  import Gravity.{GET, Handler, NotFoundResponse}

  val id = "users"

  val name = "Users"
  val url = s"$id/index.html"

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = "js/elx-users-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val docRoute =
    new AuditedDocumentRoute(UserManager, s"mod-$id")

  /**
   * Kept as an unrun Task, so UserBulkRoute gets the collection lookup itself, not its result.
   */
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("Users")
  lazy val bulkRoute = new UserBulkRoute(cltnT)

  lazy val route = GravitySystem.fromRoutes(routes)

  def buildIndexHtml(lookup: PartialFunction[String, String]): Handler =
    { request =>
      val lang = I18N.getAcceptLanguage(request)
      // Page text follows the request's Accept-Language; if no page is built, the reply is a 404.
      Task { webReply.buildHtml("users/_users.html", lang, lookup).map(HtmlResponseBuilder(_)).getOrElse(NotFoundResponse()) }
    }

  def buildIndexHtml(codeLoader: CodeLoader, dir: String)(user: UserDB.User): Handler =
    // Builds a placeholder lookup from the loader and the user, then renders the page with the
    // first overload.
    RouteHelper.lookup(codeLoader, user)(buildIndexHtml)

  /**
   * Partly applied, this is a user-to-Handler function that withModUser supplies with the checked
   * user.
   */
  lazy val indexHtml = buildIndexHtml(codeLoader, id)

  lazy val routes: List[GravityRoute] = List(
    codeLoader.route,
    path("index.html", withModUser(id)(indexHtml)),
    pathOnly(GET, "elx-launcher.js", withModUser(id) { user =>
      ElxFrameJs(codeLoader, JSLogic)(user)
    }),
    pathPrefix("bulk", bulkRoute.handler),
    all(accessibleUser { user => docRoute.route(user).handler })
  )

  /**
   * Launcher script text passed to ElxFrameJs with the user on each launcher request.
   */
  val JSLogic = Template {
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,users};
      |elx.parameters = ${elx-parameters}
      |$(document).ready(function() { new UsersLauncher(); } );
      |""".stripMargin
  }
}

object UsersModule {
  val AuditComponent = AuditAPI.Component("users", "main")
}
