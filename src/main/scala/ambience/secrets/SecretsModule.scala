/*
 * Sets up the secrets web module: it registers the Secrets API, serves the module's index page and
 * launcher script, and exposes JSON endpoints for users and roles, storage locations and secret
 * names. Each handler is wrapped in RouteHelper.withModUser(id), which supplies the User it
 * receives. Requests match the routes list in order: named paths first, then the sys-settings
 * prefix, then the code loader's own route, and finally a catch-all that passes everything else to
 * the UUID document route. The JavaScript code loader sits in the companion object, so all
 * instances share one.
 */
package ambience.secrets

import com.alvator.api.AuditAPI._
import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity._
import com.alvator.webserver._

import monix.eval.Task
import monix.execution._

import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import ambience.api.Secrets
import ambience.codex._
import ambience.framework._
import ambience.module._
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB._
import ambience.secrets.SecretsStore._
import ambience.secrets.settings._

class SecretsModule(val projectConfig: ProjectConfig, oAuth2Client: CustomOAuth2Client,
  val auditAppender: AuditAppender, webReply: WebReply, val codexDB: CodexDB)
    extends Module with PrivilegeSupplier with LoggingHelper2 {
  
  val id = "secrets"
  val name = "Secrets"
  val url = s"${id}/index.html"

  // Runs as a side effect of construction, so the API is registered as soon as the module is
  // instantiated.
  Elixir.registerInstance[Secrets](SecretsAPI)
  
  lazy val docManager = new SecretsManager(this)
  lazy val docRoute = new UUIDDocumentRoute(docManager, s"mod-${id}")
  
  implicit val scheduler: Scheduler = Scheduler.global
  
  lazy val AuditComponent = Component(id, "main")
  
  lazy val route = GravitySystem.fromRoutes(routes)
  
  val SettingsInfo = Json.obj(
    "id"    -> Json.fromString("secrets-vaults"),
    "label" -> Json.fromString("Secrets Vaults"),
    "icon"  -> Json.fromString("fa-duotone fa-vault"),
    "url"   -> Json.fromString("secrets/sys-settings/settings-panel")
  )

  /**
   * Order matters: GravityRoute.all matches anything, so it must stay last or it would hide every
   * route after it.
   */
  lazy val routes = List (
    GravityRoute.path("index.html", RouteHelper.withModUser(id) {
      user => RouteHelper.buildIndexHtml(SecretsModule.codeLoader, id, user)
    }),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", RouteHelper.withModUser(id) {
      user => ElxFrameJs(SecretsModule.codeLoader, JSLogic)(user)
    }),
    GravityRoute.path("users", RouteHelper.withModUser(id) { user => getUsers(user) }),
    GravityRoute.path("locations", RouteHelper.withModUser(id) { user => getLocationInfo(user) }),
    GravityRoute.path("auglocations", RouteHelper.withModUser(id) { user => getAugLocationInfo(user) }),
    GravityRoute.path("list", RouteHelper.withModUser(id) { user => getSecretsNames(user) }),
    GravityRoute.pathPrefix("sys-settings", GravitySystem.fromRoutes(SystemSettingsRoute.sysRoutes)),
    SecretsModule.codeLoader.route,
    GravityRoute.all(RouteHelper.withModUser(id) { user => docRoute.route(user).handler }))

  def getUserRoleInfo() = UserRoleInfo2.load()
  
  def getSecretsNames(user: User): Gravity.Handler = (req: GravityRequest) => {
    SecretsAPI.getSecretsNames(user).map(_.asJson).map(GravityResponse.json)
  }

  def getUsers(user: User): Gravity.Handler = (req: GravityRequest) => {
    getUsers.map(_.asJson).map(GravityResponse.json)
  }
  
  def getUsers: Task[PanelExtras.AllUserRoles] = {
    import PanelExtras._
  
    getUserRoleInfo().map { info =>
      // Turns each (id, name) pair into a plain value/name pair; list order follows the map's
      // iteration order.
      val users = info.users.toList.map { case (u, n) => User(u.value, n.name) }
      val roles = info.roles.toList.map { case (r, n) => Role(r.value, n.name) }
      AllUserRoles(users, roles)
    }
  }

  def getLocationInfo(user: User): Gravity.Handler = (req: GravityRequest) => {
    getLocationInfo.map(_.asJson).map(GravityResponse.json)
  }

  def getLocationInfo: Task[List[LocationInfo]] = {
    for {
      m <- SecretsStoreAPI.locationMapT
    } yield {
      // Map keys are dropped; only each location's info is returned.
      m.map { case (k, v) => v.info }.toList
    }
  }

  def getAugLocationInfo(user: User): Gravity.Handler = (req: GravityRequest) => {
    getAugLocationInfo.map(_.asJson).map(GravityResponse.json)
  }

  def getAugLocationInfo: Task[List[AugmentedLocInfo]] = {
    for {
      m <- SecretsStoreAPI.locationMapT

      // Each location's lookup becomes a Task and the results keep the map's order; a Task that
      // fails outright fails the whole list, unlike a Left.
      augLocs <- Task.sequence {
        m.map { case (k, v) => augmentLocInfo(v) }.toList
      }
    } yield {
      augLocs
    }
  }

  def augmentLocInfo(loc: Location): Task[AugmentedLocInfo] = {
    loc.all.map {
      case Right(a) => AugmentedLocInfo(loc.info, a.map(_.value))
      // A location that reports an error still appears, with no entries and its message, so one
      // bad location does not hide the others.
      case Left(msg) => AugmentedLocInfo(loc.info, List(), Some(msg.msg))
    }
  }

  override def requiredPrivileges = List(
    Privilege("mod-secrets-reader",    "Allows reading of secrets")
  )
  
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,secrets};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin
  )
}

object SecretsModule {
  
  /**
   * Lazy, so ProjectConfig is fetched from Elixir on first use and must already be registered by
   * then.
   */
  lazy val codeLoader = {
    val projectConfig = Elixir.get[ProjectConfig]
    lazy val codeLoaderOptions = new CodeLoader.Options {
      def WebScript = "js/elx-secrets-client-fastopt.js"
      def WebRootDir = projectConfig.WebRootDir
    }
    new DynamicCodeLoader(codeLoaderOptions)
  }
}
