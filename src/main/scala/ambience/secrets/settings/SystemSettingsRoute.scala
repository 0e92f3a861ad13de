/*
 * Serves the secrets system-settings pages and JSON endpoints: a fixed settings descriptor, an
 * HTML panel, a launcher script, and reading or writing the single vault configuration. Every
 * route except settings-info is wrapped in withModUser with this module's id, so those handlers
 * receive the resolved user. A POST decodes the body into a Vault, checks its name, saves it
 * through SystemSettings and appends an audit record only when the save succeeds.
 */
package ambience.secrets.settings

import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.alvator.gravity.{GravityResponse, GravityRoute}
import com.alvator.gravity.Gravity._
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper._
import ambience.module.RouteHelper._
import ambience.module.UserDB.User
import ambience.secrets.{SecretsModule, Vault}
import io.circe.Json
import monix.eval.Task

object SystemSettingsRoute {
  val id = "secrets"

  lazy val auditAppender = Elixir.get[AuditAppender]
  lazy val AuditComponent = Component("secrets", "system-settings")

  val SettingsInfo =
    Json.obj(
      "id" -> Json.fromString("secrets-vaults"),
      "label" -> Json.fromString("Secrets Vault"),
      "icon" -> Json.fromString("fa-duotone fa-vault"),
      "url" -> Json.fromString("secrets/sys-settings/settings-panel")
    )

  /**
   * Inside the s-interpolator each $$ yields a literal $, so the ${...} placeholders reach
   * Template unexpanded and the script keeps its $(document) call.
   */
  val SettingsLogic = Template(s"""
                                 |elx = {};
                                 |elx.i18n = $${i18n:ui,secrets};
                                 |elx.parameters = $${elx-parameters};
                                 |$$(document).ready(function() { new SecretsSystemSettingsFrame(); } );
                                 |""".stripMargin)

  def sysRoutes = List(
    GravityRoute.path("settings-info", getSettingsInfo()),
    GravityRoute.path("settings-panel", withModUser(id)(getSettingsPanel)),
    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id) { user =>
      ElxFrameJs(SecretsModule.codeLoader, SettingsLogic)(user)
    }),
    GravityRoute.path(GET, "data", withModUser(id)(getData)),
    GravityRoute.path(POST, "data", withModUser(id)(postData))
  )

  def getData(user: User): Handler = { _ =>
    for {
      vault <- SystemSettings.getVaultT
    } yield GravityResponse.json(vault.json)
  }

  def postData(user: User): Handler =
    withJsonBody { json => _ =>
      Vault.decode(json) match {
        case Left(err) => BadRequestResponseT(err.getMessage)
        case Right(vault) =>
          // a vault with a type must have a non-blank name
          if (vault.vaultType.isEmpty || vault.name.trim.nonEmpty) {
            doSave(user, vault)
          } else {
            BadRequestResponseT("Invalid name")
          }
      }
    }

  def doSave(user: User, vault: Vault) = {
    for {
      // The save yields an Either: a Left's message becomes a 400 and nothing is audited.
      svd   <- SystemSettings.saveSettingsT(vault)
    } yield svd match {
      case Left(lm) => BadRequestResponse(lm.msg)
      case Right(_) =>
        // The audit entry records the user's name and the vault name, marked "Replaced".
        auditAppender.append(AuditMessage(user.name, AuditComponent,
          Success(vault.name, "Replaced", None)))
        OkResponse()
    }
  }

  def getSettingsPanel(user: User): Handler = { req =>
    buildIndexHtml(SecretsModule.codeLoader, "secrets/sys-settings", Map.empty[String, String], user)(req)
  }

  /**
   * Returns the same static descriptor on every call, with no user check.
   */
  def getSettingsInfo(): Handler = { _ =>
    Task.now(GravityResponse.json(SettingsInfo))
  }
}
