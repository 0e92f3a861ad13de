/*
 * Serves the RML report engine as a web module: the constructor binds interface types to
 * implementations in the Elixir registry, and `routes` maps URL paths to handlers, wrapping all
 * but the code-loader route in `RouteHelper.withModUser(id)`. Render requests arrive as a form
 * POST, a GET query or a JSON POST. The form and query variants split their parameters with
 * `RenderRML.partitionParams` before calling `RenderRML`. UI pages first try a custom HTML file
 * stored beside the report and otherwise fill the shared `_render.html` template. The JS launcher
 * fills `JSLogic` instead, and both draw on `lookup`, which falls back to `RouteHelper.lookup` for
 * keys it lacks.
 */
package ambience
package rmlengine

import ambience.api.{DSBridge, RMLEngine}
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import ambience.module.{Module, ProjectConfig, RouteHelper}
import ambience.panel.Panel
import ambience.rmlengine.local.RMLEngineRepository
import ambience.rmlengine.RenderRML.RenderMode
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.data2.DataSourceManager
import com.alvator.data2.function.{IFunctionFactory, LocalFunctionFactory}
import com.alvator.data2.output.RepositoryOutput
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityRoute, GravityRequest => Request, GravityResponse => Response, GravitySystem}
import com.alvator.property.IMasterPropertyList
import com.alvator.report2.{IRenderFactory, IRmlCallbackFactory, RenderFactory, RmlCallbackFactory}
import com.alvator.report2.raw.property.{IPropertyTypeList, MasterPropertyList, UiPropertyTypeList}
import com.alvator.repository.RMLRepository
import com.alvator.webserver.{Avatar, CodeLoader, DefaultCodeLoader, WebReply}
import com.alvator.webserver.I18N.{Language, getAcceptLanguage}
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.schedulers.SchedulerService
import org.owasp.encoder.Encode

import java.io.File

/**
 * Both schedulers are lazy, so the named I/O pool is only created when something first uses it.
 */
object RMLEngineModule {
  /** Simple async boundary scheduling on the `global` queue */
  lazy val shortIO: Scheduler = Scheduler.global

  /** Pool for I/O-bound jobs. */
  lazy val io: SchedulerService = Scheduler.io(name = "rml-engine")
}

class RMLEngineModule(projectConfig: ProjectConfig, webReply: WebReply) extends Module with LoggingHelper2 {
  // These bindings run each time the module is constructed; `register` binds a type to an
  // implementation class, `registerInstance` to an existing object.
  Elixir.register[RMLEngine, RMLEngineAPI]
  Elixir.register[IPropertyTypeList, UiPropertyTypeList]
  Elixir.register[IMasterPropertyList, MasterPropertyList]
  Elixir.register[DataSourceManager, AmbienceDSM]
  Elixir.register[com.alvator.arch.IErrorHandler, AmbienceErrorHandler]
  Elixir.register[IRenderFactory, RenderFactory]
  Elixir.register[IFunctionFactory, LocalFunctionFactory]
  Elixir.registerInstance[RMLRepository](RMLEngineRepository)
  Elixir.registerInstance[RepositoryOutput](DSRepositoryOutput)
  Elixir.registerInstance[IRmlCallbackFactory](RmlCallbackFactory)
  Elixir.registerInstance[DSBridge](DSBridgeLogic.getBridge)

  val id: String = "rml-engine"
  val name: String = "RML Engine"
  val url: String = ""

  lazy val avatar: Avatar = new Avatar(projectConfig)
  /**
   * With `id` = "rml-engine" the client script resolves to "js/elx-rml-engine-client-fastopt.js"
   * under the project's web root.
   */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript: String = s"js/elx-$id-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  /**
   * The `${path}` placeholder is filled by `showLauncher`'s JS-encoded value. The other
   * placeholders come from `lookup` or its `RouteHelper` fallback.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,rml-engine};
      |elx.parameters = ${elx-parameters};
      |elx.leftParameterTypes = ${left-parameters};
      |elx.panel = ${panel};
      |$(document).ready(function() { new RMLRender("${path}"); } );
      |""".stripMargin)

  /**
   * A custom HTML file wins outright; otherwise the render template is built with an empty panel,
   * and the result is None if `buildHtml` yields nothing.
   */
  def showUI(user: User, request: Request, path: Path): Task[Option[Response]] =
    customHtmlT(user, path).map {
      case Some(custom) => Some(custom)
      case None => buildRenderHtml(getAcceptLanguage(request), lookup(path, Seq.empty, user, request))
    }

  /**
   * Reads the report path with an ".html" extension from the repository, decoding its bytes as
   * UTF-8; a missing file gives None rather than an error.
   */
  def customHtmlT(user: User, path: Path): Task[Option[Response]] =
    DSRepositoryOutput.repository.readOptFileT(user, path.withExtension(".html"))
      .map(_.map(bytes => Response.html(new String(bytes, UTF_8))))

  def showLauncher(user: User, request: Request, path: Path, panel: Seq[Panel.Item]): Task[Response] = {
    val lookupMap = lookup(path, panel, user, request)
    // Because it is tried before `lookupMap`, this entry overrides the raw "path" there, so the
    // script gets a JavaScript-escaped path. `lift` turns any unmatched key into None.
    val scriptLookup: PartialFunction[String, String] = {
      case "path" => Encode.forJavaScriptSource(path.toString)
    }
    Task.now(Response.javascript(JSLogic.substitute(scriptLookup.orElse(lookupMap).lift)))
  }

  def buildRenderHtml(language: Language, lookup: PartialFunction[String, String]): Option[Response] =
    webReply.buildHtml(s"$id/_render.html", language, lookup).map(Response.html)

  /**
   * Local keys win over the `RouteHelper` lookup. The panel is pretty-printed JSON, the left
   * parameter types compact JSON, and "enc-path" is URI-encoded for use in links.
   */
  private def lookup(path: Path, panel: Seq[Panel.Item], user: User, request: Request): PartialFunction[String, String] = {
    Map(
      "panel" -> panel.asJson.spaces2,
      "path" -> path.toString,
      "enc-path" -> Encode.forUriComponent(path.toString),
      "left-parameters" -> RenderRMLUI.LeftRenderMimeTypes.asJson.noSpaces
    ).orElse(RouteHelper.lookup(codeLoader, user, request))
  }


  /**
   * Built once from `routes` on first access.
   */
  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * "render-form" is registered twice, once for POST and once for GET; "render-ui" and
   * "get-parameters" give no method.
   */
  lazy val routes: List[GravityRoute] = List(
    codeLoader.route,

    // -- Main launch page for a report (UI side)
    GravityRoute.path("render-ui", RouteHelper.withModUser(id)(renderUI)),

    // -- Generate the JS launcher script
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", RouteHelper.withModUser(id)(getLauncher)),

    // -- Render POSTs (ie. from the main launch page)

    // The client form sends form-encoded RML and params
    GravityRoute.path(Gravity.POST, "render-form", RouteHelper.withModUser(id)(renderFormPost)),

    GravityRoute.path(Gravity.GET, "render-form", RouteHelper.withModUser(id)(renderFormGet)),

    // The client Ajax sends JSON RML & params
    GravityRoute.pathOnly(Gravity.POST, "render", RouteHelper.withModUser(id) { user => renderPost(user) }),

    // -- all the rest...
    GravityRoute.path("get-parameters", RouteHelper.withModUser(id)(getParameters)),
    GravityRoute.pathPrefix("api", RouteHelper.withModUser(id)(RenderRML.apiRoute))
  )

  /**
   * A missing `path` query parameter answers 400 before any rendering is attempted.
   */
  def renderUI(user: User): Handler = implicit request => request.parameter("path") match {
    case Some(path) =>
      log.info(s"render-ui $path")
      RenderRMLUI(this, user, request, Path(path))
    case None => BadRequestResponseT("Missing parameter 'path'")
  }

  def getLauncher(user: User): Handler = implicit request => request.parameter("path") match {
    case Some(path) => RenderRMLUI.launcher(this, user, request, Path(path))
    case None => BadRequestResponseT("Missing parameter 'path'")
  }

  /**
   * The parameter list from `GetParameters` is sent back as JSON, localised by the request's
   * Accept-Language.
   */
  def getParameters(user: User): Handler = implicit request => request.parameter("path") match {
    case Some(path) =>
      GetParameters(user, getAcceptLanguage(request), Path(path))
        .map(list => Response.json(list.asJson))
    case None => BadRequestResponseT("Missing parameter 'path'")
  }

  /**
   * Only attribute items of the form are kept. If a name repeats, `toMap` keeps the last value,
   * and the "rml" field itself stays in the map passed to `partitionParams`.
   */
  def renderFormPost(user: User): Handler = implicit request => {
    request.formParameter("rml") match {
      case Some(rml) =>
        val allParams = request.formItems.items.collect { case item: Gravity.AttributeItem => item.name -> item.value }.toMap
        (RenderRML.partitionParams(allParams): @unchecked) match { case (params, renderDetails) =>
          RenderRML(user, Path(rml), params, renderDetails, RenderMode(api = false, webstore = false))
        }
      case None => BadRequestResponseT("Missing parameter 'rml'")
    }
  }

  def renderFormGet(user: User): Handler = implicit request => request.parameter("rml") match {
    case Some(rml) =>
      (RenderRML.partitionParams(request.parameters.map): @unchecked) match { case (params, renderDetails) =>
        RenderRML(user, Path(rml), params, renderDetails, RenderMode(api = false, webstore = false))
      }
    case None => BadRequestResponseT("Missing parameter 'rml'")
  }

  /** Load RML and parameters from JSON POST. */
  def renderPost(user: User): Handler = GravityHelper.withJsonBody { json => implicit request =>
    // The JSON body carries both the RML path and its parameters, so no partitioning happens here;
    // both mode flags are false, as in the form routes.
    RenderRML(user, json, RenderRML.RenderMode(false, false))
  }

}
