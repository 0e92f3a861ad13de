/*
 * Wires the redirect links into the server: one RedirectManager over the codex database backs both
 * the documents edited under the mod-redirects route and the LinkRedirector registered with
 * Elixir. All requests reach a single Gravity handler that tries the index page, the launcher
 * script, the client script and finally the document route, each wrapped by
 * RouteHelper.withModUser for this module's id.
 */
package ambience
package redirect

import api.LinkRedirector
import codex.UUIDDocumentRoute
import framework.ElxFrameJs
import module.{Module, PrivilegeSupplier, ProjectConfig, RouteHelper}
import module.PrivilegeSupplier.Privilege
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity.{GET, Handler}
import com.alvator.gravity.{GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

import java.io.File

/**
 * The `redirects` module: its links, edited over the document routes, are followed by CoreRoute's `redirect/<name>`
 * through the LinkRedirector it registers. Its id is not `redirect`, which CoreRoute serves ahead of the modules.
 */
class RedirectModule(val projectConfig: ProjectConfig, codexDB: CodexDB)
    extends Module with PrivilegeSupplier with LoggingHelper2 {
  /**
   * Also forms the privilege name and document route prefix, mod-redirects, so changing it changes
   * both.
   */
  val id = "redirects"
  val name = "Redirects"
  val url = s"$id/index.html"

  lazy val docManager = new RedirectManager(codexDB)
  lazy val docRoute = new UUIDDocumentRoute(docManager, s"mod-$id")

  // Runs while the module is constructed, so the lazy docManager is created here rather than on
  // the first request.
  Elixir.registerInstance[LinkRedirector](docManager)

  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(new CodeLoader.Options {
    def WebScript: String = "js/elx-redirects-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  })

  /**
   * GravityRoute.all matches any request, so it comes after the specific routes it would otherwise
   * cover.
   */
  lazy val route: Handler = GravitySystem.fromRoutes(List(
    GravityRoute.path("index.html", RouteHelper.withModUser(id)(RouteHelper.buildIndexHtml(codeLoader)(id) _)),
    GravityRoute.pathOnly(GET, "elx-launcher.js", RouteHelper.withModUser(id)(ElxFrameJs(codeLoader) _)),
    codeLoader.route,
    GravityRoute.all(RouteHelper.withModUser(id)(docRoute.route(_).handler))))

  /**
   * Same name as the prefix given to UUIDDocumentRoute.
   */
  def requiredPrivileges = List(Privilege(s"mod-$id", "Allowed to edit redirect links"))
}
