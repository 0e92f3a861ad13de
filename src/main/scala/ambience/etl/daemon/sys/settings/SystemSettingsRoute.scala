/*
 * Serves the ETL daemon's system-settings screen over HTTP. The routes expose a descriptor JSON,
 * an HTML panel, a JavaScript launcher, and a GET/POST pair for the settings data. The launcher
 * loads the user list and the possible system ids, turns any failure into a bad-request response,
 * and otherwise fills them into the Logic template. Saving decodes the request body, persists it,
 * and audits it only after the save succeeds.
 */
package ambience.etl.daemon.sys.settings

import ambience.arch.EitherTELM
import ambience.etl.daemon.AuditHelper.send as audit
import ambience.etl.daemon.ETLDaemonModule.*
import ambience.etl.daemon.UserHelper.*
import ambience.etl.daemon.SystemSettingsInfo
import ambience.gravity.GravityHelper.*
import ambience.module.RouteHelper.*
import ambience.module.UserDB.User
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity.{BadRequestResponse, BadRequestResponseT, GET, Handler, OkResponse, POST}
import com.alvator.gravity.GravityResponse.*
import com.alvator.gravity.{GravityRequest, GravityRoute}
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task

object SystemSettingsRoute:
  /**
   * Reuses the module's id so that withModUser ties the launcher to this module.
   */
  val id: String = ambience.etl.daemon.ETLDaemonModule.id

  def routes(user: User): List[GravityRoute] = List[GravityRoute](
    GravityRoute.path("settings-info", getSettingsInfo()),
    GravityRoute.path("settings-panel", getSettingsPanel(user)),
    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id, indexLauncher(Logic))),
    GravityRoute.path(GET, "data", getData()),
    GravityRoute.path(POST, "data", postData(user))
  )

  val SettingsInfo: Json = Json.obj(
    "id" -> Json.fromString("etl-daemon"),
    "label" -> Json.fromString("ETL Daemon"),
    "icon" -> Json.fromString("fa-duotone fa-infinity"),
    "url" -> Json.fromString("etl-daemon/sys-settings/settings-panel")
  )

  /**
   * The systemIds and userList placeholders are filled by buildExtras; the other placeholders are
   * left to the generic RouteHelper lookup.
   */
  val Logic: Template = Template("""
      |    elx = {};
      |    elx.i18n = ${i18n:ui,etl-daemon};
      |    elx.parameters = ${elx-parameters};
      |    elx.daemon = {};
      |    elx.daemon.systemIds = ${systemIds};
      |    elx.daemon.userList = ${userList};
      |    $(document).ready(function() { new ETLDaemonSystemSettingsFrame(); } );
      |""".stripMargin)

  /**
   * The two fetches are chained in the for-comprehension, and a Left message from either one
   * becomes a 400 response carrying its text.
   */
  def indexLauncher(template: Template)(user: User): Handler = req =>
    (for
      json   <- EitherTELM(fetchUsers)
      sysIds <- EitherTELM(SystemSettings.fetchPossibleSystemIds())
    yield (sysIds, json))
      .value
      .map {
        case Left(lm) => BadRequestResponse(lm.msg)
        case Right((sysId, json)) =>
          // Because of orElse, the two extras win over any key of the same name in the generic
          // lookup.
          val lookup = buildExtras(json, sysId)
            .orElse(ambience.module.RouteHelper.lookup(codeLoader)(user, req))

          javascript(template.substitute(lookup.lift))
      }

  def getSettingsPanel(user: User): Handler = req =>
    buildIndexHtml(codeLoader)("etl-daemon/sys-settings")(Map.empty)(user)(req)

  // Template substitutions: the user list as JSON and the system ids as a JS string array
  def buildExtras(userList: Json, systemIds: List[String]): Map[String, String] =
    // For example, List("a","b") renders as ["a","b"], and an empty list renders as [].
    Map(
      "userList" -> userList.noSpaces,
      "systemIds" -> systemIds.map("\"" + _ + "\"").mkString("[", ",", "]")
    )

  def getSettingsInfo(): Handler =
    (_: GravityRequest) => Task.now(json(SettingsInfo))

  def getData(): Handler = (_: GravityRequest) =>
    SystemSettings.fetchSettings().map {
      case Left(lm) => BadRequestResponse(lm.msg)
      case Right(settings) =>
        import io.circe.generic.auto.*

        // The settings are encoded with circe's auto-derived encoder, which is imported just
        // above.
        json(settings.asJson)
    }

  def postData(user: User): Handler = withJsonBody { json => (_: GravityRequest) =>
    import io.circe.generic.auto.*

    // If decoding fails, the decoder's message is returned as a bad request and saveSettings is
    // never called.
    json
      .as[SystemSettingsInfo]
      .fold(
        err => BadRequestResponseT(err.getMessage),
        settings =>
          SystemSettings
            .saveSettings(settings)
            .map {
              case Left(lm) => BadRequestResponse(lm.msg)
              case Right(_) =>
                // Runs only after a successful save, and records the pretty-printed request body.
                audit(user, success = true, "SystemSettings", "saved", Some(json.spaces2))
                OkResponse
            }
      )
  }
