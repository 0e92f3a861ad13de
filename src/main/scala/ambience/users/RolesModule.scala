/*
 * Wires up the roles web module, which serves a localized index page, a generated launcher script,
 * the compiled client script, bulk operations on the "Roles" collection and a catch-all audited
 * document route. Most members are lazy vals, so each is built on first access, and reading route
 * builds routes and what they use. The page and launcher routes need a user of this module's id.
 */
package ambience
package users

import java.io.File

import com.alvator.api.AuditAPI.{AuditAppender, Component}
import framework.{ElxFrameJs, HtmlResponseBuilder}
import module._
import codex.AuditedDocumentRoute
import com.alvator.codex.CodexDB
import com.alvator.arch.param.Template
import monix.eval.Task
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity._

import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, I18N, WebReply}
import CommonLogic.accessibleUser

class RolesModule(projectConfig: ProjectConfig, val auditAppender: AuditAppender, webReply: WebReply, val codexDB: CodexDB) extends Module with LoggingHelper2 {
  val id = "roles"
  val name = "Roles"
  val url = "roles/index.html"

  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript = "js/elx-users-client-fastopt.js"
    override def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  /**
   * Being lazy, it receives this only on first use, after the constructor has set every strict
   * field.
   */
  lazy val roleManager = new RoleManager(this)

  lazy val docRoute = new AuditedDocumentRoute(roleManager, "mod-roles")

  lazy val cltnT = codexDB.getCodexCollection("Roles")

  lazy val bulkRoute = new RoleBulkRoute(cltnT)

  lazy val route = GravitySystem.fromRoutes(routes)

  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,users};
      |elx.parameters = ${elx-parameters}
      |$(document).ready(function() { new RolesLauncher(); } );
      |""".stripMargin
  )

  /**
   * The catch-all document route sits last, after the specific paths and the bulk prefix.
   */
  lazy val routes = List(
    GravityRoute.path("index.html", RouteHelper.withModUser(id)(user =>
      RouteHelper.lookup(codeLoader, user) { lookup =>
        buildIndexHtml(lookup)
      }
    )),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", RouteHelper.withModUser(id)(ElxFrameJs(codeLoader, JSLogic)(_))),
    codeLoader.route,
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),
    GravityRoute.all(accessibleUser(user => docRoute.route(user).handler))
  )

  /**
   * The page is built inside a Task, so the template work happens only when the task runs, and an
   * empty build result becomes a not-found response.
   */
  def buildIndexHtml(lookup: PartialFunction[String, String]): Gravity.Handler = request => {
    val lang = I18N.getAcceptLanguage(request)

    Task(
      RouteHelper.webReply.buildHtml("users/_roles.html", lang, lookup)
      .map(HtmlResponseBuilder(_))
      .getOrElse(Gravity.NotFoundResponse))
  }
}
