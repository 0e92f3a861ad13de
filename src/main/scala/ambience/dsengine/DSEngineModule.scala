/*
 * A web module that serves a data-source generation UI and routes its HTTP requests. Constructing
 * it registers the JDBC and MongoDB pool APIs with Elixir. Its pages and JavaScript launcher are
 * built from templates, whose placeholders are filled from a lookup map of path, panel, user and
 * code-loader values. Requests reach the handlers through route, which is built from routes, and
 * each handler is wrapped by withModUser for this module's id. The handlers then pass the path,
 * form or JSON input to GenerateDSUI or GenerateDS.
 */
package ambience.dsengine

import scala.collection.immutable.Map

import ambience.api.{JDBCConnectionPools, MongoDBConnectionPools}
import ambience.gravity.GravityHelper.withJsonBody
import ambience.module.{Module, ProjectConfig, RouteHelper}
import ambience.module.RouteHelper._
import ambience.module.UserDB.User
import ambience.panel.Panel
import com.alvator.arch.{Elixir, Path}
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader, I18N}
import com.alvator.webserver.I18N.Language
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import org.owasp.encoder.Encode
import com.alvator.arch.LoggingHelper2
import com.alvator.webserver.WebReply

class DSEngineModule(projectConfig: ProjectConfig, webReply: WebReply) extends Module with LoggingHelper2 {
  val id = "ds-engine"

  val name = "DS Engine"

  val url = ""

  // These registrations run as a side effect of the constructor, once for each module instance
  // created.
  Elixir.registerInstance[JDBCConnectionPools](JDBCConnectionPoolsAPI)
  Elixir.registerInstance[MongoDBConnectionPools](MongoDBConnectionPoolsAPI)

  def showUI(user: User, request: GravityRequest, path: Path): Task[Option[GravityResponse]] = {
    Task {
      val language = I18N.getAcceptLanguage(request)
      buildGenerateHtml(language, lookup(path, Nil, user, request))
    }
  }

  def showLauncher(user: User, request: GravityRequest, path: Path, panel: Seq[Panel.Item]): Task[GravityResponse] = {
    // orElse asks the left map first, so the launcher's "path" is the JavaScript-encoded form and
    // shadows the raw "path" from lookup.
    val lookupMap = Map("path" -> Encode.forJavaScript(path.toString)) orElse lookup(path, panel, user, request)
    // lift turns the partial function into String => Option[String], so a placeholder with no key
    // gives None.
    Task.now(GravityResponse.javascript(JSLogic.substitute(lookupMap.lift)))
  }

  // Client bootstrap script; placeholders are filled from lookup()
  val JSLogic = Template("""
                         |elx = {};
                         |elx.i18n = ${i18n:ui,ds-engine};
                         |elx.parameters = ${elx-parameters};
                         |elx.panel = ${panel};
                         |$(document).ready(function() { new DSGenerate("${path}"); } );
                         |""".stripMargin)

  def buildGenerateHtml(language: Language, lookup: PartialFunction[String, String]): Option[GravityResponse] = {
    // If buildHtml returns None, it passes through unchanged; otherwise the HTML is wrapped as an
    // HTML response.
    webReply.buildHtml(s"$id/_generate.html", language, lookup).map(GravityResponse.html)
  }

  lazy val codeLoaderOptions = new CodeLoader.Options() {
    def WebScript  = "js/elx-rml-engine-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  /**
   * The module's own keys take precedence over RouteHelper.lookup. The panel is serialized as
   * indented JSON, and enc-path is the URI-component-encoded form of path.
   */
  private def lookup(path: Path, panel: Seq[Panel.Item], user: User, request: GravityRequest) = {
    Map(
      "panel"     -> panel.asJson.spaces2,
      "enc-path"  -> Encode.forUriComponent(path.toString),
      "path"      -> path.toString) orElse RouteHelper.lookup(codeLoader, user, request)
  }

  lazy val route = GravitySystem.fromRoutes(routes)

  /**
   * The two generate-form routes share a path and differ only by HTTP method.
   */
  lazy val routes =
    codeLoader.route ::
    GravityRoute.path("generate-ui",  withModUser(id, generateUI)) ::
    GravityRoute.pathOnly(GET,  "elx-launcher.js",    withModUser(id, getLauncher)) ::
    GravityRoute.pathOnly(POST, "generate-form",      withModUser(id, generateFormPost)) ::
    GravityRoute.pathOnly(GET,  "generate-form",      withModUser(id, generateFormGet)) ::
    GravityRoute.pathOnly(POST, "generate",           withModUser(id, generatePost)) ::
    GravityRoute.pathPrefix("api",                    withModUser(id, APILogic.apiRoute)) ::
    Nil

  def generateUI(user: User): Handler = request => {
    request.parameter("path") match {
      case Some(path) => {
        log.info(s"generate-ui $path")
        GenerateDSUI(this, user, request, Path(path))
      }
      case None => BadRequestResponseT("Missing parameter 'path'")
    }
  }

  def getLauncher(user: User): Handler = request => {
    request.parameter("path") match {
      case Some(path) => GenerateDSUI.launcher(this, user, request, Path(path))
      case None       => BadRequestResponseT("Missing parameter 'path'")
    }
  }

  def generateFormPost(user: User): Handler = request => {
    // Only AttributeItem entries are kept. When names repeat, toMap keeps the last value, and the
    // map also contains "ds" itself.
    request.formParameter("ds") match {
      case Some(ds) => {
        val allParams = request.formItems.items.collect {
          case a: AttributeItem => a.name -> a.value
        }.toMap
        GenerateDS(user, Path(ds), allParams)
      }
      case None => BadRequestResponseT("Missing parameter 'ds'")
    }
  }

  def generateFormGet(user: User): Handler = request => request.parameter("ds") match {
    // The GET variant passes every query parameter, "ds" included, as the parameter map.
    case Some(ds) => GenerateDS(user, Path(ds), request.parameters.map)
    case None     => BadRequestResponseT("Missing parameter 'ds'")
  }

  /**
   * The parsed JSON body goes straight to GenerateDS, and the request argument is ignored.
   */
  def generatePost(user: User): Handler = withJsonBody(json => _ => GenerateDS(user, json))

}
