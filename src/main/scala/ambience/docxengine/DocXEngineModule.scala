/*
 * Sets up the docx-engine module: it registers DocXEngineAPI as the DocXEngine service and serves
 * routes for the client script, the render page, the launcher script, rendering and the API. Every
 * route except the code loader's goes through RouteHelper.withModUser with the module id. showUI
 * and showLauncher fill their templates through lookup, which puts module values in front of
 * RouteHelper's shared lookup. renderUI and getLauncher read the path parameter and pass it to
 * RenderDocXUI.
 */
package ambience
package docxengine

import ambience.api.DocXEngine
import ambience.module.UserDB.User
import ambience.module.{Module, ProjectConfig, RouteHelper}
import ambience.panel.Panel
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityRoute, GravitySystem, GravityRequest => Request, GravityResponse => Response}
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader, WebReply}
import com.alvator.webserver.I18N.{Language, getAcceptLanguage}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.schedulers.SchedulerService
import org.owasp.encoder.Encode

import java.io.File

/**
 * io is implicit for code that imports it and lazy, so its named pool is created only when a task
 * first uses it.
 */
object DocXEngineModule {
  /** Simple async boundary scheduling on the `global` queue */
  lazy val shortIO: Scheduler = Scheduler.global

  /** Pool for I/O-bound jobs. */
  implicit lazy val io: SchedulerService = Scheduler.io(name = "docx-engine")
}

/** Renders DOCX templates of the repository with their fields filled: launch panel, form and API routes. */
class DocXEngineModule(projectConfig: ProjectConfig, webReply: WebReply) extends Module with LoggingHelper2 {
  // Runs when the module is constructed, which is what lets RenderToPortal find the engine through
  // Elixir.get[DocXEngine].
  Elixir.register[DocXEngine, DocXEngineAPI]

  /**
   * The id also names the client script, js/elx-docx-engine-client-fastopt.js, the page template
   * docx-engine/_render.html, and the module check on the routes.
   */
  val id: String = "docx-engine"
  val name: String = "DocX Engine"
  val url: String = ""

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript: String = s"js/elx-$id-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,docx-engine};
      |elx.parameters = ${elx-parameters};
      |elx.panel = ${panel};
      |$(document).ready(function() { new DocXRender("${path}"); } );
      |""".stripMargin)

  def showUI(user: User, request: Request, path: Path): Task[Option[Response]] =
    Task(webReply.buildHtml(s"$id/_render.html", getAcceptLanguage(request), lookup(path, Seq.empty, user, request)).map(Response.html))

  def showLauncher(user: User, request: Request, path: Path, panel: Seq[Panel.Item]): Task[Response] = {
    // scriptLookup is tried first, so ${path} inside the JavaScript string literal gets the
    // JavaScript-escaped path rather than lookup's raw one; every other key falls through to
    // lookup.
    val scriptLookup: PartialFunction[String, String] = { case "path" => Encode.forJavaScriptSource(path.toString) }
    Task.now(Response.javascript(JSLogic.substitute(scriptLookup.orElse(lookup(path, panel, user, request)).lift)))
  }

  /**
   * Keys in this Map win over RouteHelper.lookup. enc-path is the path encoded as a URI component,
   * so a b/c becomes a%20b%2Fc.
   */
  private def lookup(path: Path, panel: Seq[Panel.Item], user: User, request: Request): PartialFunction[String, String] =
    Map(
      "panel" -> panel.asJson.spaces2,
      "path" -> path.toString,
      "enc-path" -> Encode.forUriComponent(path.toString)
    ).orElse(RouteHelper.lookup(codeLoader, user, request))

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  lazy val routes: List[GravityRoute] = List(
    codeLoader.route,
    GravityRoute.path("render-ui", RouteHelper.withModUser(id)(renderUI)),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", RouteHelper.withModUser(id)(getLauncher)),
    GravityRoute.pathOnly(Gravity.POST, "render", RouteHelper.withModUser(id)(RenderDocX.route)),
    GravityRoute.pathPrefix("api", RouteHelper.withModUser(id)(RenderDocX.apiRoute))
  )

  /**
   * A request without path gets a 400 before RenderDocXUI is reached; getLauncher checks the same
   * way.
   */
  def renderUI(user: User): Handler = request => request.parameter("path") match {
    case Some(path) => RenderDocXUI(this, user, request, Path(path))
    case None => BadRequestResponseT("Missing parameter 'path'")
  }

  def getLauncher(user: User): Handler = request => request.parameter("path") match {
    case Some(path) => RenderDocXUI.launcher(this, user, request, Path(path))
    case None => BadRequestResponseT("Missing parameter 'path'")
  }
}
