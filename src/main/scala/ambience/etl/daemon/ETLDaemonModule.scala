/*
 * Serves the ETL daemon web module behind one Gravity handler. Constructing the module registers a
 * DaemonAPI with Elixir and starts the daemon loop. It also builds the handler from an ordered
 * route list covering the page, the launcher script, chainsets, bulk access, system settings and
 * the code loader, with a catch-all shared route that sends daemon operations to DaemonManager.
 * The launcher script fills the companion's template from system settings and code-loader lookups.
 * Uploads are parsed as JSON and checked against DaemonUploadStructure before DaemonManager
 * receives them.
 */
package ambience
package etl
package daemon
import codex._
import etl.daemon.ETLDaemonModule._

import com.alvator.api.AuditAPI
import com.alvator.codex.{CodexDB, CodexFilter}
import com.alvator.ext.circe.derivation._
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.DefaultCodeLoader
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import ambience.etl.daemon.sys.settings.{SystemSettings, SystemSettingsRoute}
import ambience.framework.{SharedManager, SharedRoute}
import ambience.gravity.GravityHelper.formItem
import module._
import module.PrivilegeSupplier.Privilege
import module.RouteHelper.withModUser
import module.UserDB.User

import com.alvator.arch.param.Template
import com.alvator.arch.Elixir
import io.circe.{Encoder, Json}
import io.circe.syntax._
import monix.eval.Task

class ETLDaemonModule(
  val codexDB: CodexDB, val oAuth2Client: CustomOAuth2Client, val auditAppender: AuditAPI.AuditAppender
) extends Module
    with PrivilegeSupplier
    with DaemonLogger {
  val id = ETLDaemonModule.id
  val name = "ETL Daemon"
  val url = "etl-daemon/index.html"

  // Runs on every construction, so Elixir lookups of ambience.api.DaemonAPI resolve to the most
  // recently built module's instance.
  Elixir.registerInstance[ambience.api.DaemonAPI](new DaemonAPI)

  // Start the main loop when the module is created
  DaemonLoop()

  lazy val codeLoader = ETLDaemonModule.codeLoader

  lazy val chainSetManager = new ChainSetManager(this)
  /**
   * Documents are keyed by "_id", and both access filters are CodexFilter.All, so any user
   * reaching this route sees and may write every document.
   */
  lazy val bulkRoute = new BulkRoute(id, Collections.ETLDaemonsT) {
    override def nameField = "_id"
    override def userWriteAccessFilter(user: User) = CodexFilter.All
    override def userReadAccessFilter (user: User) = CodexFilter.All
  }
  /**
   * A strict val, so it forces the lazy routes, daemonRoute, bulkRoute and codeLoader while the
   * module is being constructed.
   */
  val route: Gravity.Handler = GravitySystem.fromRoutes(routes)
  /**
   * The final GravityRoute.all entry accepts any path, so it sits after the specific routes it
   * would otherwise overlap.
   */
  lazy val routes = List(
    GravityRoute.path("index.html", withModUser(id)(getIndexHtml())),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", withModUser(id)(indexLauncher(Logic))),
    GravityRoute.path("chainsets", withModUser(id)(loadChainsets)),
    GravityRoute.pathPrefix("chainsets", withModUser(id)(loadChainsets)),
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),
    GravityRoute.pathPrefix("sys-settings", withModUser(id)(user => GravitySystem.fromRoutes(
      SystemSettingsRoute.routes(user)
    ))),
    codeLoader.route,
    GravityRoute.all(withModUser(id)(daemonRoute.route(_).handler))
  )
  /**
   * Read routes use the module user passed in, while mutating routes go through withEditUser and
   * need the separate "etl-daemon-edit" access.
   */
  lazy val daemonRoute = new SharedRoute(DaemonManager) {
    override def routes(user: User) = List(
      GravityRoute.path(Gravity.GET, "all", getAllByStatuses(user)),
      GravityRoute.path(Gravity.GET, "data/*", getData(user)),
      GravityRoute.path(Gravity.POST, "add", withEditUser(postAdd)),
      GravityRoute.path(Gravity.POST, "update/*", withEditUser(postUpdate)),
      GravityRoute.path(Gravity.POST, "delete/*", withEditUser(postDelete)),
      GravityRoute.path(Gravity.GET, "download/*", getDownload(user)),
      GravityRoute.path(Gravity.POST, "upload-zip", withEditUser(UploadHandler.postUploadZip)),
      GravityRoute.pathPrefix(Gravity.POST, "upload", withEditUser(postUpload))
    ) ++ ActionRoute.routes(user)
  }

  def getIndexHtml()(user: User): Gravity.Handler = req =>
    RouteHelper.buildIndexHtml(codeLoader, "etl-daemon", Map.empty, user)(req)

  /**
   * A settings failure becomes a 400 carrying its message. Otherwise each template key is looked
   * up in buildExtras first and falls back to RouteHelper.lookup. The result is lifted to an
   * Option-returning function for substitute.
   */
  def indexLauncher(template: Template)(user: User): Gravity.Handler = req =>
    SystemSettings.getNormalisedSettings() map {
      case Left(lm) => Gravity.BadRequestResponse(lm.msg)
      case Right(info) => GravityResponse javascript (
        template substitute (
          (buildExtras(info) orElse RouteHelper.lookup(codeLoader, user, req)).lift
      ))
    }

  /**
   * For example, daemonRunners List("a","b") gives systemIds ["a","b"], and an empty list gives
   * []. hasUser is "false" when daemonUserId is blank or only whitespace.
   */
  def buildExtras(info: SystemSettingsInfo): Map[String, String] = Map(
    "hasUser" -> info.daemonUserId.trim.nonEmpty.toString,
    "systemIds" -> (info.daemonRunners map ("\"" + _ + "\"") mkString ("[", ",", "]"))
  )

  /**
   * Only parameter names are used as the status set, and their values are ignored. For example,
   * ?running&failed asks for statuses {running, failed}.
   */
  def getAllByStatuses(user: User): Gravity.Handler = req =>
    DaemonManager getAsJsonByStatuses (req.parameters.items.map(_.name).toSet) map GravityResponse.json

  def loadChainsets(user: User): Gravity.Handler = _ =>
    toResponse (chainSetManager loadChainsets user)

  /**
   * overwrite defaults to "false" when absent. A "file" item that is missing or is not a file
   * upload gives a 400.
   */
  def postUpload(user: User): Gravity.Handler = formItem("name") { name => request =>
    val overwrite = request formParameter "overwrite" getOrElse "false"
    info(s"upload by ${user.name} parameters: name=$name overwrite=$overwrite")
    request.formItems get "file" match {
      case Some(file: Gravity.FileUploadItem) =>
        handleUpload(user, name, file.data.bytes, overwrite)
      case _ =>
        Gravity BadRequestResponseT "Can't load file"
    }
  }

  /**
   * Validation has two stages: the text must parse as JSON and then decode as
   * DaemonUploadStructure. The decoded value is discarded, and the raw JSON plus the form name go
   * to prepareUpload. Only the exact string "true" enables overwrite.
   */
  def handleUpload(user: User, name: String, bytes: Array[Byte], overwrite: String): Task[GravityResponse] = {
    io.circe.parser.parse(new String(bytes, "UTF-8")) match {
      case Right(json) =>
        json.as[DaemonUploadStructure] match {
          case Right(_) =>
            val upload = SharedManager.Upload(user, DaemonJsonHelper prepareUpload (json, name), overwrite == "true")
            DaemonManager(upload) map {
              case Left(lm) => Gravity.BadRequestResponse(lm.msg)
              case Right(_) => Gravity.OkResponse
            }
          case Left(err) =>
            error(s"Cannot decode uploaded file as a Daemon: $err")
            Gravity BadRequestResponseT "Decode Daemon failed"
        }
      case Left(err) =>
        error(s"Cannot decode uploaded file as json: $err")
        Gravity BadRequestResponseT "Decode json failed"
    }
  }

  def requiredPrivileges = List(
    Privilege("mod-etl-daemon", "Allowed to view ETL Daemons"),
    Privilege("mod-etl-daemon-edit", "Allowed to edit ETL Daemons"),
    Privilege("mod-etl-daemon-api", "Allowed to call ETL DaemonAPI"),
    Privilege("mod-etl-daemon-notifications", "Receive Notifications from ETL Daemons")
  )

  /**
   * Encodes the task's result with circe, so a Task yielding a list of chainsets becomes a JSON
   * array response.
   */
  def toResponse[T](task: Task[T])(implicit encoder: Encoder[T]): Task[GravityResponse] =
    task map (t => GravityResponse json t.asJson)

  lazy val AuditComponent = AuditAPI.Component(id, "main")
}

object ETLDaemonModule {
  lazy val projectConfig = Elixir.get[ProjectConfig]

  val id = "etl-daemon"

  /**
   * WebRootDir is read from ProjectConfig through Elixir on first use, so ProjectConfig must be
   * registered before the code loader is touched.
   */
  lazy val codeLoaderOptions = new Options {
    def WebScript = "js/elx-etl-daemon-client-fastopt.js"
    def WebRootDir = ETLDaemonModule.projectConfig.WebRootDir
  }

  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  final case class DaemonUploadStructure(
    _id: String,
    description: String,
    autoplay: Boolean,
    enabled: Boolean,
    status: String,
    job: Json,
    retryStrategy: Json
  )

  /**
   * Checks access under the id "etl-daemon-edit" rather than the module id.
   */
  def withEditUser(fn: User => Gravity.Handler): Gravity.Handler = withModUser("etl-daemon-edit")(fn)

  /**
   * systemIds and hasUser are filled by buildExtras. The i18n and elx-parameters placeholders come
   * from RouteHelper.lookup.
   */
  val Logic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,etl-daemon};
      |elx.parameters = ${elx-parameters};
      |elx.daemon = {};
      |elx.daemon.systemIds = ${systemIds};
      |elx.daemon.hasUser = ${hasUser};
      |$(document).ready(function() { new DaemonLauncher(); } );
      |""".stripMargin
  )
}
