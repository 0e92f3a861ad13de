/*
 * Serves the service-chooser web module: every route sits behind OAuth2 user approval and is
 * rebuilt per user from this class's own handlers plus those of ServiceChooserRoute. Settings are
 * read lazily from the Config held by Elixir, so nothing is read until first use. The landing-page
 * handler redirects to a per-user URL or to a configured default. The index handler either
 * redirects straight to a user's only service or renders the chooser page from a template on each
 * request. The companion object holds default pin and favourite sets and the JSON shapes decoded
 * with circe.
 */
package ambience.services

import ambience.framework.{AdminCollections, HtmlResponseBuilder}
import ambience.module.*
import ambience.services.ServiceChooser.ExtraFieldsHolder
import ambience.module.RouteHelper.lookup
import ambience.Hyperlink
import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.alvator.webserver.I18N.Language
import com.alvator.webserver.{DynamicCodeLoader, I18N, WebReply}
import com.typesafe.config.Config
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.*
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.webserver.CodeLoader.Options as CLOptions
import ambience.module.UserDB.User
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.parser.decode
import monix.eval.Task
import monix.execution.Scheduler

import scala.jdk.CollectionConverters.*
import scala.util.Try

class ServiceChooser(val projectConfig: ProjectConfig, oAuth2Client: CustomOAuth2Client,
                     codexDB: CodexDB, webReply: WebReply) extends Module with LoggingHelper2:
  
  val id = "service-chooser"
  val name = "Service Chooser"
  val url = "service-chooser/index.html"

  implicit val scheduler: Scheduler = Scheduler.global
  lazy val userCltnT: Task[CodexCollection] = AdminCollections.usersT

  lazy val config: Config = Elixir.get[Config]

  /**
   * Relative defaults are made absolute through fixProxy, e.g. "/home.html" becomes WebURL +
   * "/home.html".
   */
  lazy val DefaultPerUserURL: String = fixProxy(config.getString("ambience.web.default-per-user-url"))
  lazy val DefaultLicence: String = config.getString("ambience.web.default-licence")
  lazy val RecentFilesCount: Int = config.getInt("ambience.web.recent-files-count")

  lazy val GroupsConfig = config.getConfigList("ambience.modules.service-chooser.groups").nn.asScala.toList
  lazy val AdminItems: Set[String] = config.getStringList("ambience.modules.service-chooser.admin").nn.asScala.toSet

  /**
   * Each configured group becomes a (name, service ids) pair, kept in config order.
   */
  lazy val Groups: List[(String, List[String])] = GroupsConfig.map { cfg =>
    val name = cfg.getString("name").nn
    val services = cfg.getStringList("services").nn.asScala.toList
    (name, services)
  }
  /**
   * `_(1)` takes each pair's service list; the Set collapses ids listed in more than one group.
   */
  lazy val Grouped: Set[String] = Groups.flatMap(_(1)).toSet

  lazy val codeLoaderOptions: CLOptions = new CLOptions:
    def WebScript = "js/elx-service-chooser-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  /**
   * If Elixir holds no LandingPageSupplier, the lookup throws and the standard supplier built on
   * this module is used instead.
   */
  lazy val landingPageSupplier: LandingPageSupplier = Try(Elixir.get[LandingPageSupplier])
    .toOption.getOrElse(new StandardLandingPageSupplier(this))
  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)
  lazy val moduleRegister: ModuleRegister = Elixir.get[ModuleRegister]
  
  lazy val serviceChooserRoute: ServiceChooserRoute = ServiceChooserRoute(this)

  /**
   * Placeholders are filled by substitute with the lifted lookup built in elxLauncher.
   */
  val JSLogic: Template = Template("""
                           |elx = {};
                           |elx.i18n = ${i18n:ui,service-chooser};
                           |elx.parameters = ${elx-parameters};
                           |new JSLauncher();
                           |""".stripMargin)

  def buildIndexHtml(language: Language, lookup: PartialFunction[String, String]): Option[GravityResponse] =
    webReply.buildHtml("service-chooser/_index.html", language, lookup).map(HtmlResponseBuilder(_))

  /**
   * Malformed JSON is logged and turned into None, so callers treat it the same as having no extra
   * fields.
   */
  def decodeExtraFields(user: User, jsonString: String): Option[ExtraFieldsHolder] = decode[ExtraFieldsHolder](jsonString) match
    case Right(f) => Some(f)
    case Left(err) =>
      log.warn(s"getLandingPage(${user.name}: $err")
      None

  def fixProxy(uri: String): String =
    if uri.startsWith("/") then projectConfig.WebURL + uri else uri

  /**
   * Routes are assembled only after approveWithUser supplies a user, so every handler below
   * receives that user.
   */
  lazy val route: Handler = oAuth2Client.approveWithUser { user =>
    GravitySystem.fromRoutes(myRoutes(user) ++ serviceChooserRoute.routes(user))
  }

  def myRoutes(user: User): List[GravityRoute] = List(
    codeLoader.route,
    GravityRoute.path("per-user-landing-page.html")(perUserLandingPageHandler(user)),
    GravityRoute.path("index.html")(indexHandler(user)),
    GravityRoute.pathOnly(GET, "elx-launcher.js")(elxLauncher(user))
  )

  def elxLauncher(user: User): Handler =
    request =>
      Task.now {
        val LookupFn = lookup(codeLoader, user, request)
        GravityResponse.javascript(JSLogic.substitute(LookupFn.lift))
      }

  def perUserLandingPageHandler(user: User)(request: GravityRequest): Task[GravityResponse] =
    // Users flagged "force-change-password" are sent to the chooser index rather than to their
    // landing page.
    if user.privileges contains "force-change-password" then
      Task.now(TempRedirectResponse(fixProxy("/service-chooser/index.html")))
    else
      for
        // A None from the supplier falls back to DefaultPerUserURL; the request's query string is
        // appended unchanged.
        lp <- landingPageSupplier.getLandingPage(user).map(_.getOrElse(DefaultPerUserURL))
      yield TempRedirectResponse(lp + request.queryString)

  def indexHandler(user: User)(request: GravityRequest): Task[GravityResponse] =
    val services = serviceChooserRoute.getServices(user)
    // With exactly one visible service other than this module, the user is redirected to it, e.g.
    // url "app/x.html" becomes fixProxy("/app/x.html"). This check runs before the privilege check
    // below.
    if services.size == 1 && !services.headOption.map(_.id).contains(id)
    then
      val url = services.headOption.map(_.url).getOrElse("")
      Task.now(TempRedirectResponse(fixProxy("/" + url.stripPrefix("/"))))
    else
      if !(user.privileges contains "mod-service-chooser") then
        log info s"User ${user.name} does not have permission to access this module"
        ForbiddenResponseT
      else
        // Wrapping in Task defers page building until the response is run, so language and lookup
        // come from the current request.
        Task { // build the page on each request
          val language = I18N.getAcceptLanguage(request)
          // A template that cannot be built yields NotFoundResponse.
          buildIndexHtml(language, lookup(codeLoader, user, request)).getOrElse(NotFoundResponse)
        }

/**
 * Defaults are read from the same Config key tree as the class's settings, and also only on first
 * use.
 */
object ServiceChooser:
  lazy val config: Config = Elixir.get[Config]
  lazy val DefaultPinned: Set[String] = config.getStringList("ambience.modules.service-chooser.default-pinned").nn.asScala.toSet
  lazy val DefaultFavourites: Set[String] = config.getStringList("ambience.modules.service-chooser.default-favourites").nn.asScala.toSet

  final case class GroupedServices(name: String, group: List[ServiceInfo])
  final case class AdminServices(names: List[String])

  /**
   * The backticked name matches the hyphenated "recent-files" JSON key for circe's derived codecs.
   */
  final case class RecentFiles(`recent-files`: List[RecentFile])
  final case class RecentFileLinks(`recent-files`: List[Hyperlink])
  
  /**
   * A missing "extraFields" key decodes to None rather than failing.
   */
  final case class ExtraFieldsHolder(extraFields: Option[Map[String, Json]])
