/*
 * Starts the ETL engine at construction and answers its HTTP paths behind the module's user check.
 * The categories val calls ETLEngine.start, which registers ChainSetManager and the other services
 * in Elixir. The routes are lazy, so they are built only on first use, after that registration.
 * Chain endpoints come first, then the page, launcher script and code loader, the category list,
 * and a catch-all that serves the per-user UI and chain-set document routes.
 */
package ambience.etl

import ambience.codex.UUIDDocumentRoute
import ambience.etl.serverui.UIRoute
import ambience.framework.ElxFrameJs
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.RouteHelper.{buildIndexHtml, withModUser, withUser}
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig}
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity.{GET, Handler}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task

/**
 * The `etl` module: starts the ETL engine (services and step categories), and serves its page (index.html,
 * elx-launcher.js), the chain sets (data...),
 * the designer's step panels (ui/step/panel, ui/step/save), the step categories (ui/categories) and the chain
 * endpoints (endpoint{,-record,-stream,-bytes,-redirect}/<chain set>/<chain>).
 */
class ETLDesignerModule(val codexDB: CodexDB, val auditAppender: AuditAppender, val projectConfig: ProjectConfig)
    extends Module with PrivilegeSupplier {
  val id = ETLDesignerModule.id
  val name = "ETL"
  val url = "etl/index.html"

  /**
   * This must run before docRoute is forced: it registers the ChainSetManager that docRoute
   * fetches from Elixir.
   */
  val categories: List[ETLStepCategory] = ETLEngine.start(codexDB, auditAppender)

  /**
   * Editing chain sets through these routes is gated by EditPrivilege.
   */
  lazy val docRoute = new UUIDDocumentRoute(Elixir.get[ChainSetManager], ETLDesignerModule.EditPrivilege)
  lazy val uiRoute = new UIRoute(this)
  lazy val codeLoader = new DynamicCodeLoader(new CodeLoader.Options {
    def WebScript = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  })

  /**
   * Every route is wrapped in withModUser(id), so each handler runs for a user of this module.
   */
  lazy val routes: List[GravityRoute] = EndpointRoute.routes(withModUser(id)) ++ List(
    GravityRoute.path("index.html", withModUser(id)(buildIndexHtml(codeLoader)(id))),
    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader))),
    codeLoader.route,
    GravityRoute.path(GET, "ui/categories", withModUser(id)(_ => getCategories)),
    GravityRoute.all(withModUser(id)(user => GravitySystem.fromRoutes(uiRoute.routes(user).toList ++ docRoute.routes(user))))
  )

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * The i18n bundles go with the categories in one reply, so the palette can label them.
   */
  def getCategories: Handler = _ => Task.now(GravityResponse.json(Json.obj(
    "categories" -> categories.asJson, "i18n" -> StepBuilderRegistry.i18nBundles.asJson)))

  /**
   * These two privileges are declared for the module; mod-etl-edit is the one docRoute checks.
   */
  def requiredPrivileges = List(
    Privilege("mod-etl", "Allowed to use the ETL designer and endpoints"),
    Privilege(ETLDesignerModule.EditPrivilege, "Allowed to edit ETL chain sets"))
}

object ETLDesignerModule {
  val id = "etl"
  val EditPrivilege = "mod-etl-edit"
}
