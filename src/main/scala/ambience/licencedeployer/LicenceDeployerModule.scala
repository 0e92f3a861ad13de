/*
 * Web module that serves the licence deployer page, its launcher script and two POST endpoints
 * under the "licence-deployer" prefix. The route list is turned into one handler. Every entry
 * except the code loader's own route is wrapped in RouteHelper.withModUser(id), so handlers
 * receive the user. Licence requests are decoded from JSON and checked for a name and email before
 * RequestLicence runs. Deploy passes the body text to the manager.
 */
package ambience.licencedeployer

import java.io.File

import com.alvator.api.AuditAPI.{AuditAppender, Component}
import monix.eval.Task
import ambience.framework.ElxFrameJs
import ambience.licencedeployer.LicenceDeployerModule.LicenceRequest
import ambience.gravity.GravityHelper
import ambience.module.{Module, ProjectConfig, RouteHelper, UserDB}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.info.RunMode
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.generic.auto._
import monix.execution.Scheduler

object LicenceDeployerModule {
  /**
   * Decoded from the request-licence JSON body through circe's automatic derivation, so each of
   * the four fields must be present as a string.
   */
  final case class LicenceRequest(name: String, company: String, email: String, remarks: String)
  final case class LicenceRequestInfo(name: String, company: String, email: String, remarks: String, timestamp: Long)
}

class LicenceDeployerModule(
    projectConfig: ProjectConfig,
    val auditAppender: AuditAppender,
    val codexDB: CodexDB,
    runMode: RunMode) extends Module with LoggingHelper2 {

  /**
   * Reused as the URL prefix, the audit component name and the module key for withModUser, e.g.
   * url becomes "licence-deployer/index.html".
   */
  val id: String = "licence-deployer"
  val name: String = "Licence Deployer"
  val url: String = id + "/index.html"

  /**
   * Implicit so the Task-based handlers below have a scheduler in scope.
   */
  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  lazy val AuditComponent: Component = Component(id, "main")

  lazy val manager: LicenceDeployerManager = new LicenceDeployerManager(this, runMode: RunMode)

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    override def WebScript: String = "js/elx-licence-deployer-client-fastopt.js"
    override def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * The ${...} placeholders are left for Template to fill when ElxFrameJs serves elx-launcher.js.
   * The client Frame starts once the document is ready.
   */
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,licence-deployer};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new Frame(); } );
      |""".stripMargin)

  /**
   * Both route and routes are lazy, so route can refer to the later routes list without seeing it
   * uninitialised.
   */
  lazy val route: Gravity.Handler = GravitySystem.fromRoutes(routes)

  lazy val routes: List[GravityRoute] =
    GravityRoute.path("index.html", RouteHelper.withModUser(id)(buildIndexHtml)) ::
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", RouteHelper.withModUser(id)(ElxFrameJs(codeLoader, JSLogic))) ::
    GravityRoute.pathOnly(Gravity.POST, "request-licence", RouteHelper.withModUser(id)(requestLicence)) ::
    GravityRoute.pathOnly(Gravity.POST, "deploy", RouteHelper.withModUser(id)(deploy)) ::
    codeLoader.route ::
    Nil

  /**
   * The request flag reaches the index page as the string "true" or "false".
   */
  def buildIndexHtml(user: UserDB.User): Gravity.Handler = {
    val extras = Map(
      "requestEnabled" -> String.valueOf(RequestLicence.isRequestEnabled)
    )
    RouteHelper.buildIndexHtml(codeLoader, id, extras, user)
  }

  /**
   * A body that does not decode to LicenceRequest is logged and answered with a bad request.
   */
  def requestLicence(user: UserDB.User): Gravity.Handler = GravityHelper.withJsonBody { json => _ =>
    json.as[LicenceRequest] match {
      case Right(req) =>
        log.info("Request licence: " + json.noSpaces)
        requestLicence(user, req)
      case Left(err) =>
        log.error("Error in requestLicence " + json.noSpaces + ": " + err)
        Gravity.BadRequestResponseT
    }
  }

  def requestLicence(user: UserDB.User, req: LicenceRequest): Task[GravityResponse] = {
    // Only name and email are required, so company and remarks may be empty.
    if (req.name.isEmpty || req.email.isEmpty) {
      log.error("Missing information in requestLicence " + req)
      Gravity.BadRequestResponseT
    } else {
      RequestLicence(user, req).map {
        case true => Gravity.OkResponse
        case false => Gravity.BadRequestResponse
      }
    }
  }

  /**
   * A missing body gives a bad request; otherwise the raw text goes unchanged to the manager,
   * which builds the response.
   */
  def deploy(user: UserDB.User): Gravity.Handler = request => GravityHelper.textT(request).flatMap {
    case Some(licence) =>
      manager.deployLicence(user, licence)
    case None =>
      Gravity.BadRequestResponseT
  }
}
