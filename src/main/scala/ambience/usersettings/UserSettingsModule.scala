/*
 * Serves the user-settings web module: it reads project settings, loads the module's client script
 * and builds its routes behind a user check. For each user, the route tree joins the loader's
 * assets, the index page, a generated launcher script and the routes of every settings feature.
 * The launcher script fills a template from the settings lookup, with request and user values as a
 * fallback.
 */
package ambience
package usersettings

import module._
import twofa.QRCodeRoute

import com.alvator.arch._
import com.alvator.arch.param._
import com.alvator.codex._
import com.alvator.gravity._
import com.alvator.webserver._
import monix.eval._

//****************************************************************************
// * Module
//****************************************************************************

class UserSettingsModule(projectConfig: ProjectConfig, codexDB: CodexDB)
    extends Module with LoggingHelper2 {
  import RouteHelper._

  val id     = "user-settings"
  val name   = "User Settings"
  val url    = s"$id/index.html"

  val config = projectConfig.config

  val maxDifferentPasswordCount =
    config.getInt("elixir.identity.maxDifferentPasswordCount")

  val EmailChangeCacheDuration = 300000L // 5 minutes
  
  lazy val userSettingsConfig = new UserSettingsConfig(projectConfig.pc)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    // For this module it resolves to "js/elx-user-settings-client-fastopt.js".
    def WebScript  = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  //----------------------------------------------------------------
  // Gravity routes
  //----------------------------------------------------------------

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * Eta-expanded so that authRoute can pass in the user as the remaining argument.
   */
  lazy val indexHtml  = buildIndexHtml(codeLoader, id, userSettingsConfig.lookup) _

  //----------------------------------------------------------------
  // ElxJs
  //----------------------------------------------------------------

  val JSLogic = Template(
    """
    |elx = {};
    |elx.i18n =${i18n:ui,user-settings};
    |elx.parameters = ${elx-parameters};
    |$(document).ready(function() { new UserSettings(${panels}); } );
    |""".stripMargin)

  def elxJs(user: UserDB.User) = (request: GravityRequest) => {
    val lookup =
      // Keys in the settings config win; only keys it lacks go to the helper's per-user,
      // per-request lookup.
      userSettingsConfig.lookup orElse RouteHelper.lookup(codeLoader, user, request)
    // lift turns the combined partial function into a key-to-Option function for the template's
    // substitution.
    Task.now(GravityResponse.javascript(JSLogic substitute lookup.lift))
  }

  //----------------------------------------------------------------

  val route = withUser(authRoute)

  /**
   * The feature routes are appended after the three core routes, so the list is rebuilt on each
   * call for that user.
   */
  def authRoute(user: UserDB.User) =
    GravitySystem.fromRoutes (
      (codeLoader.route                                              ::
      GravityRoute.path("index.html", indexHtml(user))               ::
      GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", withModUser(id, elxJs _)) ::
      Nil) ++
    changeEmail.routes(user) ++
    changePassword.routes(user) ++
    changeLandingPage.routes(user) ++
    ManageNotifications.routes(user) ++
    QRCodeRoute.routes(user) ++
    UserSessions.routes(user))

  /**
   * Lazy, so each feature object is built once, when authRoute first reads it.
   */
  private lazy val changeEmail       = new ChangeEmail(codexDB)
  private lazy val changePassword    = new ChangePassword(this, codexDB)
  private lazy val changeLandingPage = new ChangeLandingPage(codexDB)
}
