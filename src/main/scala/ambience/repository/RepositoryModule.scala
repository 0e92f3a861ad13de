/*
 * Plugs a disk-backed repository into the web server. Constructing the class registers the disk
 * implementations as the Repository and Repository2 instances and builds a code loader for the
 * client script. It then exposes routes for the index page, a generated launcher script, an inline
 * view and the ui, navigator, actions, action and api sub-handlers. Every route except the inline
 * view and the code loader's own route is wrapped in RouteHelper.withModUser(id). The companion
 * object reads settings lazily from the global Config.
 */
package ambience.repository

import ambience.api.{Repository, Repository2}
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig, RouteHelper, UserDB}
import ambience.repository.RepositoryModule.{ModRepositoryAdmin, UploadExtensions, buildInitialAnchor}
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.{GET, Handler}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader}
import com.typesafe.config.Config
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

import scala.jdk.CollectionConverters._

object RepositoryModule {
    val ModRepositoryAdmin = "mod-repository-admin"

    lazy val MaxFileSize: Int =
        // Lazy, so the config is read on first use; longValueExact throws if the configured size
        // does not fit in a Long, and sizes above Int.MaxValue are capped at Int.MaxValue.
        math.min(Elixir.get[Config].getMemorySize("elixir.gravity.max-file-size").toBytesBigInteger.longValueExact, Int.MaxValue.toLong).toInt

    lazy val UploadExtensions: List[String] =
        // Extensions are lower-cased here, so the list sent to the client is lower case whatever
        // the config holds.
        Elixir.get[Config].getStringList("ambience.repository.upload-extensions").asScala.map(_.toLowerCase).toList

    /**
     * Turns the trimmed repository.initial-folder setting into a URL fragment: " docs " gives
     * "#docs", and a blank value gives "" so the url ends at index.html.
     */
    def buildInitialAnchor(pc: ProjectConfig): String = {
        val initialFolder = pc.pc.getString("repository.initial-folder").trim
        if (initialFolder.nonEmpty) s"#$initialFolder" else ""
    }
}

class RepositoryModule(projectConfig: ProjectConfig) extends Module with PrivilegeSupplier with LoggingHelper2 {
    self =>

    val id = "repository"

    val name = "Repository"

    //url of initial page
    val url = s"repository/index.html${buildInitialAnchor(projectConfig)}"

    /**
     * Scheduler.global serves as the implicit execution context for this module's Tasks.
     */
    implicit val exeCxt: Scheduler = Scheduler.global

    // Registration runs as part of construction, so each new RouteHelper-style instance of this
    // module registers the disk implementations again.
    Elixir.registerInstance[Repository](DiskRepositoryAPI)
    Elixir.registerInstance[Repository2](DiskRepositoryAPI2)

    lazy val codeLoaderOptions: CodeLoader.Options =
        new CodeLoader.Options {
            def WebScript     = "js/elx-repository-disk-client-fastopt.js"
            def WebRootDir    = projectConfig.WebRootDir
        }
    lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

    lazy val navigator   = new Navigator(self)
    lazy val actions     = new Actions(self)
    lazy val ui          = new UI(self)
    lazy val api         = new API(self)
    lazy val inlineView  = new InlineView

    override def requiredPrivileges: List[Privilege] = List(Privilege(ModRepositoryAdmin, "Repository administrator"))

    /**
     * Serialised as a compact JSON array, so List("pdf","png") becomes ["pdf","png"]; the template
     * inserts it unquoted as a JavaScript array literal.
     */
    lazy val extraLookup: Map[String, String] = Map(
        "upload-extensions" -> Json.fromValues(UploadExtensions.map(Json.fromString)).noSpaces,
    )

    /**
     * Placeholders are filled by getLauncher; i18n:ui and elx-parameters come from
     * RouteHelper.lookup rather than extraLookup.
     */
    val JSLogic = Template(
        """
                             |elx = {};
                             |elx.extensions = ${upload-extensions};
                             |elx.i18n = ${i18n:ui};
                             |elx.parameters = ${elx-parameters};
                             |$(document).ready(function() { new JSLauncher(); } );
                             |""".stripMargin
    )

    def getLauncher(user: UserDB.User): Handler = { request =>
        // orElse makes extraLookup win for its own keys; every other key falls through to
        // RouteHelper.lookup for this user and request.
        val lookupMap = extraLookup.orElse(RouteHelper.lookup(codeLoader, user, request))
        // lift turns the combined map into a String => Option[String] function for
        // Template.substitute.
        Task.now(GravityResponse.javascript(JSLogic.substitute(lookupMap.lift)))
    }

    val routes: List[GravityRoute] =
        // codeLoader.route is evaluated while this list is built, so the lazy codeLoader is
        // created during construction.
        GravityRoute.path("index.html",
            RouteHelper.withModUser(id){ user => RouteHelper.buildIndexHtml(codeLoader, "repository", user) }) ::
        GravityRoute.pathOnly(GET, "elx-launcher.js", RouteHelper.withModUser(id) { user => getLauncher(user) }) ::
        GravityRoute.path(GET, "inline", RouteHelper.withUser(inlineView.getInline)) ::
        GravityRoute.pathPrefix("ui",        RouteHelper.withModUser(id)(ui.route)) ::
        GravityRoute.pathPrefix("navigator", RouteHelper.withModUser(id)(navigator.route)) ::
        GravityRoute.pathPrefix("actions",   RouteHelper.withModUser(id)(actions.actionsRoute)) ::
        GravityRoute.pathPrefix("action",    RouteHelper.withModUser(id)(actions.actionRoute)) ::
        GravityRoute.pathPrefix("api",       RouteHelper.withModUser(id)(api.route)) ::
        codeLoader.route ::
        Nil

    /**
     * All routes above are combined into the single handler the module serves.
     */
    val route: Handler = GravitySystem.fromRoutes(routes)
}
