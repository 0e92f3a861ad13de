/*
 * Serves the "sysinfo" web module as a set of Gravity routes, each wrapped by
 * RouteHelper.withModUser with the module id. The routes cover the index page, a generated
 * launcher script, JSON lists of systems, issues and artifacts, an artifact-report POST and the
 * code loader's script route. The data comes from helper objects that are given this module.
 */
package ambience
package sysinfo

import framework._
import module._
import com.alvator.gravity._
import com.alvator.arch._, param._
import com.alvator.gravity.Gravity._
import com.alvator.webserver._
import java.io.File
import java.time.{ZoneOffset, ZonedDateTime}
import java.time.format.DateTimeFormatter

import io.circe.syntax._
import ctx._

class SysInfoModule(val projectConfig: ProjectConfig) extends Module with LoggingHelper2 {
  val id = "sysinfo"
  val name = "System Information"
  val url = "sysinfo/index.html"

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript: String ="js/elx-sysinfo-client-fastopt.js"
    override def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val systemInfo: SystemInfo = new SystemInfo(this)
  val  clusterInfo: ClusterInfo = new ClusterInfo(this)
  lazy val artifactInfo: ArtifactLogic = new ArtifactLogic(this)

  /**
   * Filled with the UI i18n strings and parameters; it sits above routes because vals initialise
   * in order, and routes captures it at construction.
   */
  val JSLogic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  /**
   * Built once at construction, which forces the lazy codeLoader at that point.
   */
  val routes: List[GravityRoute] = {
    val indexRoute = GravityRoute.path("index.html",
      RouteHelper.withModUser(id)(RouteHelper.buildIndexHtml(codeLoader)(id) _)
    )
    List(
      indexRoute,
      GravityRoute.pathOnly(GET, "elx-launcher.js",
        RouteHelper.withModUser(id)(ElxFrameJs(codeLoader, JSLogic) _)
      ),
      GravityRoute.path("systems", RouteHelper.withModUser(id)(getSystems _)),
      GravityRoute.path("issues", RouteHelper.withModUser(id)(getSystemIssues _)),
      GravityRoute.path("artifacts", RouteHelper.withModUser(id)(getArtifacts _)),
      GravityRoute.path(POST, "artifact-report", RouteHelper.withModUser(id)(ArtifactReport(_))),
      codeLoader.route // javascript request loader
    )
  }

  val route = GravitySystem.fromRoutes(routes)

  /**
   * Ignores both user and request and maps clusterInfo's reply to a JSON response via circe.
   */
  def getSystems(user: UserDB.User): Handler = (_: GravityRequest) => {
    for (reply <- clusterInfo.getSystems)
    yield GravityResponse.json(reply.asJson)
  }

  def getSystemIssues(user: UserDB.User): Handler = (_: GravityRequest) => {
    for (reply <- clusterInfo.getSystemIssues)
    yield GravityResponse.json(reply.asJson)
  }

  def getArtifacts(user: UserDB.User): Handler = (_: GravityRequest) => {
    for (reply <- artifactInfo.getArtifacts())
    yield GravityResponse.json(reply.asJson)
  }

  // current UTC time as yyyy-MM-dd-HHmmss
  def now: String = {
    val full = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT)

    // ISO_INSTANT always prints seconds, so chars 0-9 are the date and 11-18 the HH:mm:ss time;
    // 14:07:09 becomes 140709, dropping any fraction and the trailing Z.
    s"${full.substring(0, 10)}-${full.substring(11, 19).replace(":", "")}"
  }
}
