/*
 * Builds the single HTTP handler for the core web app from a fixed route list wrapped in nested
 * middleware. A request passes inward through route-prefix stripping, subscription interception,
 * access and duration logging, request counting, CSP, cache control, error-page redirection,
 * default headers and mirrored headers, then reaches the anti-virus checker around the routing
 * system. Routes cover the landing redirect, error page and script, liveness, cookies, user-scoped
 * endpoints that go through oAuth2Client.approveWithUser, and a final catch-all for module routes.
 * Config values and Elixir services are lazy, so each is resolved on first use.
 */
package ambience.module

import ambience.api.{LinkRedirector, Messages, NoLinkRedirector, SecureWebStore, WebStore, WorkgroupsAPI}
import ambience.framework.{BinaryStoreRoute, ElxFrameJs, HtmlResponseBuilder}
import ambience.gravity.{AntiVirusChecker, ContentSecurityPolicy, GravityHelper}
import ambience.module.ProjectConfig._
import ambience.module.UserDB.User
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2, MinuteMinder}
import com.alvator.gravity.Gravity.{GET, Handler, Header, Headers, POST, Path, Status, TempRedirectResponse}
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem, RequestMatcher}
import com.alvator.webserver.{I18N, RouteLogging, RouteStripping}
import com.typesafe.config.Config
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.owasp.encoder.Encode

import scala.util.Try

object CoreRoute {

  /**
   * True only when the last path segment, lowercased, ends in ".html", so "/a/Page.HTML" matches
   * and an empty path does not.
   */
  def isHtml(request: GravityRequest): Boolean =
    request.path.segments.lastOption.exists(_.value.toLowerCase.endsWith(".html"))
}

class CoreRoute(projectConfig: ProjectConfig,
                moduleRegister: ModuleRegister,
                oAuth2Client: CustomOAuth2Client,
                remoteClientManager: RemoteClientManager,
                minuteMinder: MinuteMinder
               ) extends LoggingHelper2 {

  import GravityHelper.{redirectHandler, textT}
  import RouteHelper.{lookup, webReply}

  lazy val config: Config = projectConfig.config

  implicit val scheduler: Scheduler = Scheduler.global

  lazy val DefaultURL: String = fixProxy(config.getString("ambience.web.default-url"))
  lazy val DefaultPerUserURL: String = fixProxy(config.getString("ambience.web.default-per-user-url"))
  lazy val NoLicenceURL: String = fixProxy(config.getString("ambience.web.no-licence-url"))
  /**
   * A licensee equal to this value counts as unlicensed in hasLicence.
   */
  lazy val DefaultLicence: String = config.getString("ambience.web.default-licence")

  /**
   * Trims the value and removes one leading and one trailing slash, so " /app/ " gives
   * Path("app"); a blank value gives None and no prefix is stripped.
   */
  lazy val optRouteStripperPrefix: Option[Path] = {
    val RouteStripperPrefix =
      projectConfig.config.getString("ambience.web.path-prefix").trim.
        stripPrefix("/").stripSuffix("/").trim

    if (RouteStripperPrefix.nonEmpty) Some(Path(RouteStripperPrefix)) else None
  }

  /**
   * Messages and LinkRedirector fall back to None or NoLinkRedirector if lookup throws; the other
   * services are unguarded, so a failed lookup surfaces on first use.
   */
  lazy val messageAPI: Option[Messages] = Try(Elixir.get[Messages]).toOption
  lazy val webStoreAPI: WebStore = Elixir.get[WebStore]
  lazy val secureWebStoreAPI: SecureWebStore = Elixir.get[SecureWebStore]
  lazy val linkRedirector: LinkRedirector = Try(Elixir.get[LinkRedirector]).toOption.
    getOrElse(NoLinkRedirector)

  lazy val getFromDirectory: GetFromDirectory = Elixir.get[GetFromDirectory]
  lazy val avatarProxy = new AvatarProxy(projectConfig)

  /**
   * Licensed only if the module control is valid and active and its licensee differs from
   * DefaultLicence.
   */
  def hasLicence: Boolean = {
    val mc = Elixir.get[ModuleControl]
    if (mc.isValid() && mc.isActive) {
      val licensee = mc.licensee
      if (licensee != DefaultLicence)
        true
      else false
    }
    else false
  }

  /** Fix configuration entries that can be URLs or proxy URL that start with '/'
    *
    * @param uri the initial value from Config
    * @return A URL that works for proxy rules
    */
  def fixProxy(uri: String): String = {
    if (uri.startsWith("/"))
      projectConfig.WebURL + uri
    else uri
  }

  /**
    * Match on file paths that have a "_" prefix and a ".html" or ".js" suffix.
    */
  val StripUnderscoreHtmlJSRequests: GravityRoute = {
    // Applied to the lowercased last segment, so "_Foo.JS" also matches and is answered with
    // NotFound.
    def isUnderscoreHtmlJS(s: String) =
      s.startsWith("_") && (s.endsWith(".html") || s.endsWith(".js"))

    val underscoreHtmlJS = new RequestMatcher {
      override def matches(req: GravityRequest) =
        req.path.segments.lastOption.
          map(_.value.toLowerCase).exists(isUnderscoreHtmlJS)
    }

    // Currently NotFound is hard-wired.  Could have a configurable Response
    GravityRoute(underscoreHtmlJS, Gravity.NotFoundHandler, identity)
  }

  /**
   * Script template for the error page; ElxFrameJs fills its placeholders in errorPageJSHandler.
   */
  val ErrorJSLogic: Template = Template(
    """
    |elx = {};
    |elx.i18n = ${i18n:ui};
    |elx.parameters = ${elx-parameters};
    |$(document).ready(function() { new ErrorPage(); } );
    |""".stripMargin)

  lazy val subscriptionInterceptor: SubscriptionInterceptor = SubscriptionInterceptor.instance

  /**
   * Wrappers are listed outermost first: each sees the request before, and the response after,
   * those nested inside it.
   */
  lazy val handler: Handler = RouteStripping(optRouteStripperPrefix) {
    subscriptionInterceptor {
      AccessLogging.logAccess {
        RouteLogging.logDuration {
          minuteMinderBump {
            ContentSecurityPolicy {
              CacheControl {
                redirectToErrorPage {
                  respondWithDefaultHeaders {
                    respondWithMirroredHeaders {
                      new AntiVirusChecker(GravitySystem.fromRoutes(routes: _*))
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Lazy so the services these routes reference are only resolved when the handler is first built;
   * the catch-all module route sits last.
   */
  lazy val routes: List[GravityRoute] =
    List(
      GravityRoute.path("")(redirectHandler(projectConfig.WebURL + "/index.html")),

      GravityRoute.pathOnly(GET)("index.html")(landingPageHandler),

      GravityRoute.path("error")(errorPageHandler),
      GravityRoute.path("error-page.js")(errorPageJSHandler),

      GravityRoute.pathOnly(GET)("alive")(_ => Task.now(GravityResponse.text("Elixir Ambience Running"))),
      GravityRoute.pathOnly(GET)("avatar-image")(avatarProxy.route),

      GravityRoute.pathPrefix("mirror")(Mirror.route),
      GravityRoute.pathOnly(GET)("fail")(testFail),

      // Handlers for Set-Cookie
      GravityRoute.pathOnly(POST)("set-cookie")(CoreSetCookieSupport.handler),
      GravityRoute.pathOnly(GET)("get-i18n-choice")(CoreSetCookieSupport.getI18nChoice),

      KernelCodeLoader.codeLoader.route,

      StripUnderscoreHtmlJSRequests,

      GravityRoute.path("activity")(request => bumpActivity(request)),
      GravityRoute.path("userid")(request => userid(request)),
      GravityRoute.path("authclient")(request => authclient(request)),

      GravityRoute.pathOnly(GET)("message-count")(messageCount),
      GravityRoute.pathOnly(GET)("get-workgroups")(getWorkgroups),
      GravityRoute.pathPrefix(GET)("web-store")(webStore),
      GravityRoute.pathPrefix(GET)("secure-web-store")(secureWebStore),
      GravityRoute.pathPrefix(GET)("binary-store")(binaryStore),
      GravityRoute.pathOnly(POST)("logout")(logout),
      GravityRoute.pathPrefix("redirect")(linkRedirector.route),
      GravityRoute.pathPrefix("remote-access")(remoteClientManager.endpoint),

      GravityRoute.all(moduleRoutesWithThemeFallback)
)

  /**
    * Try the module routes.  If none match, then if the request is a GET try to fetch the resource from the bundle
    */
  def moduleRoutesWithThemeFallback: Handler = request =>
    // The route map is read afresh for each request; only a GET answered with NotFound falls back
    // to getFromDirectory, so other methods keep their 404.
    GravitySystem.fromMap(moduleRegister.routeMap).apply(request).flatMap({ response =>
      if (request.method == GET && response.status == Status.NotFound)
        getFromDirectory(request)
      else
        Task.now(response)
    })

  /**
   * Serves "/fail" with a task that throws, run on the global scheduler, to exercise failure
   * handling.
   */
  def testFail: Handler = _ => {
    val task = Task {
      throw new NoSuchMethodError("test fail")
    }
    task.executeOn(monix.execution.Scheduler.global)
  }

  /**
   * Counts each request under "HttpRequests" before the inner handler runs, whatever its outcome.
   */
  def minuteMinderBump(fn: Handler): Handler = request => {
    minuteMinder.bump("HttpRequests")
    fn(request)
  }

  /**
    * Redirect HTML requests with 40x and 50x codes to the error page.
    *
    * @param fn next handler
    */
  def redirectToErrorPage(fn: Handler): Handler = request => {
    // Only error statuses for ".html" paths are redirected; e.g. a 404 on "/x.html" becomes a
    // redirect to WebURL "/error?status=404" with the encoded path and the response body as
    // details. Other requests keep their error response.
    fn(request).flatMap { response =>
      if (response.status >= 400 && CoreRoute.isHtml(request)) {
        textT(response.body).map { details =>
          val webPrefix = projectConfig.WebURL
          val requestPath = Encode.forUriComponent(request.path.toString)
          log.info(s"Redirecting ${response.status} ${request.path} to $webPrefix/error")
          val ds = Encode.forUriComponent(details)
          TempRedirectResponse(webPrefix + s"/error?status=${response.status}&path=$requestPath&details=$ds")
        }
      } else Task.now(response)
    }
  }

  def isHtml(request: GravityRequest): Boolean = CoreRoute.isHtml(request)

  def respondWithDefaultHeaders(fn: Handler): Handler = { request =>
    // Configured headers are appended after the response's own; when none are configured the
    // response passes through untouched.
    val staticHeaders = projectConfig.WebResponseHeaders
    if (staticHeaders.items.isEmpty) {
      fn(request)
    }
    else {
      fn(request).map { response =>
        val headers = response.headers ++ staticHeaders
        response.copy(headers = headers)
      }
    }
  }

  /**
   * For each mirror definition, request headers whose lowercased name equals mh.name are copied,
   * after substitution, ahead of the response's headers; mh.name is compared as stored, so it must
   * be lowercase to match.
   */
  def respondWithMirroredHeaders(fn: Handler): Handler = { request =>
    if (projectConfig.WebMirrorHeaders.isEmpty)
      fn(request)
    else {
      fn(request).map { response =>
        val in = request.headers.items
        val newHeaders: Headers = Headers(
          projectConfig.WebMirrorHeaders.flatMap { mh =>
            in.filter(_.name.toLowerCase == mh.name).map(h => substituteHeader(mh, h))
          } ++ response.headers.items)
        response.copy(headers = newHeaders)
      }
    }
  }

  /**
   * Name and value are rewritten independently; a missing template leaves that part as received.
   */
  def substituteHeader(mh: MirrorDefinition, out: Header): Header = {
    (mh.nameSub, mh.valueSub) match {
      case (None, None) => out
      case (Some(ns), None) => Header(substituteValue(ns, out.name), out.value)
      case (None, Some(vs)) => Header(out.name, substituteValue(vs, out.value))
      case (Some(ns), Some(vs)) => Header(substituteValue(ns, out.name), substituteValue(vs, out.value))
    }
  }

  def substituteValue(template: Template, in: String): String = {
    // MirrorAll passes the text through; any other template sees the original as "in", and other
    // placeholders look up nothing.
    if (template == MirrorAll) in else template.substitute(Map("in" -> in).lift)
  }

  def authclient(request: GravityRequest): Task[GravityResponse] =
    oAuth2Client.endpoint(request)

  def bumpActivity(request: GravityRequest): Task[GravityResponse] =
    oAuth2Client.bumpActivity(request)

  /**
   * The licence check runs when this is evaluated, which happens once while the lazy route list is
   * built, not per request. Licensed users are redirected to DefaultURL with the query string
   * kept.
   */
  def landingPageHandler: Handler = if (!hasLicence) {
    log.info(s"Redirecting /index.html to $NoLicenceURL")
    redirectHandler(NoLicenceURL)
  } else {
    (request: GravityRequest) => {
      log.info(s"Redirecting /index.html to $DefaultURL")
      Task.now(TempRedirectResponse(DefaultURL + request.queryString))
    }
  }

  def errorPageHandler: Handler = { request =>
    // A missing or non-numeric status becomes 400; path and details are HTML-attribute encoded
    // because they are inserted into the page.
    val code = request.parameter("status").flatMap(_.toIntOption).getOrElse(400)
    val requestPath = Encode.forHtmlAttribute(request.parameter("path").getOrElse(""))
    val details = Encode.forHtmlAttribute(request.parameter("details").getOrElse(""))
    log.info(s"Showing error page $code (${request.parameter("status")}")

    RouteHelper.withOptUser { optUser =>
      _ => {
        // Anonymous requests get a user with empty fields so the page still renders.
        val user = optUser.getOrElse(User("", "", "", Set.empty, Set.empty, false))
        val language = I18N.getAcceptLanguage(request)
        // The fixed keys take precedence, and any other key falls through to the code loader's
        // lookup.
        val defaultLookup = {
          Map(
            "code" -> code.toString,
            "details" -> details,
            "path" -> requestPath).orElse(lookup(KernelCodeLoader.codeLoader, user, request))
        }

        // If "_error.html" cannot be built, NotFound is returned instead.
        Task(webReply.buildHtml("_error.html", language, defaultLookup).
          map(HtmlResponseBuilder(_)).getOrElse(Gravity.NotFoundResponse))
      }
    }(request)
  }

  /**
   * Uses the same empty anonymous user when no one is logged in.
   */
  def errorPageJSHandler: Handler = RouteHelper.withOptUser { optUser =>
    val user = optUser.getOrElse(User("", "", "", Set.empty, Set.empty, false))
    ElxFrameJs(KernelCodeLoader.codeLoader, ErrorJSLogic)(user)
  }

  def userid(request: GravityRequest): Task[GravityResponse] =
    oAuth2Client.approveWithUser(user =>
      _ => Task(GravityResponse.text(user.id)))(request)

  def logout(request: GravityRequest): Task[GravityResponse] =
    // After logout the client is sent to signout.html under WebURL.
    oAuth2Client.logout(projectConfig.WebURL + "/signout.html")(request)

  def messageCount(request: GravityRequest): Task[GravityResponse] =
    oAuth2Client.approveWithUser(user => _ => {

      // Reports 0 when no Messages service could be looked up.
      val tCount: Task[Long] = messageAPI.map(_.unreadCount(user)).getOrElse(Task.now(0L))
      tCount.map(count => GravityResponse.text(count.toString))
    })(request)

  def getWorkgroups(request: GravityRequest): Task[GravityResponse] =
    oAuth2Client.approveWithUser(user =>
      _ => {
        WorkgroupsAPI.all(user).map(all => {
          // Workgroups are sorted by name before being serialised to JSON.
          val list = all.sortBy(_.name)
          GravityResponse.json(list.asJson)
        })
      })(request)

  def webStore(request: GravityRequest): Task[GravityResponse] =
    // Requires a logged-in user but does not pass it on; secureWebStore below passes the user to
    // the store.
    oAuth2Client.approveWithUser(_ =>
      request => webStoreAPI.run(request))(request)

  def secureWebStore(request: GravityRequest): Task[GravityResponse] =
    oAuth2Client.approveWithUser(user =>
      request => secureWebStoreAPI.run(user)(request))(request)

  def binaryStore(request: GravityRequest): Task[GravityResponse] =
    // A BinaryStoreRoute is built for each approved user and handles the request.
    oAuth2Client.approveWithUser(user =>
      BinaryStoreRoute(user)
    )(request)
}
