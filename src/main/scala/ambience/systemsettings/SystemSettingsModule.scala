/*
 * Serves the system-settings admin module as one Gravity route table. The routes cover the
 * dynamically loaded client script, the index page, a launcher script built by filling a template,
 * maintenance-mode read and toggle endpoints, module-visibility endpoints, and AWS and Azure
 * sub-routes. Every handler except the code loader's, the AWS and Azure ones and the
 * hidden-modules GET is wrapped by RouteHelper.withModUser with this module's id, which hands it
 * the resolved user. Toggling maintenance mode also checks the "mod-maintainer" privilege that
 * requiredPrivileges declares.
 */
package ambience
package systemsettings

import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.schedulers.SchedulerService

import com.alvator.api.AuditAPI
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity.{ Gravity, GravityResponse, GravityRoute, GravitySystem }
import com.alvator.gravity.Gravity.Handler
import com.alvator.webserver.{ CodeLoader, DynamicCodeLoader }

import aws.AWSRoute
import azure.AzureRoute

import ambience.module._
import UserDB.User

class SystemSettingsModule(
    projectConfig: ProjectConfig,
    codexDB: CodexDB,
    auditAppender: AuditAPI.AuditAppender) extends Module
    with PrivilegeSupplier with ModuleCategory.Supplier with LoggingHelper2 {

  import PrivilegeSupplier.Privilege

  val id = SystemSettingsModule.id
  val name = "System Settings"
  val url = id + "/index.html"

  /**
   * Lazy, but still forced during construction, because the strict route val below touches
   * codeLoader.route.
   */
  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = "js/elx-" + id + "-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * getLauncher fills the ${...} placeholders from its lookup map, and the last line creates the
   * client once the page's DOM is ready.
   */
  val JSLogic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,system-settings};
      |elx.parameters = ${elx-parameters};
      |elx.panels = ${elx-panels};
      |elx.hasAzure = ${has-azure};
      |$(document).ready(function() { new SystemSettings(); } );
      |""".stripMargin)

  val route = {
    val routes = List(
      codeLoader.route,
      GravityRoute.path("index.html") {
        // extras are taken once, when the route is built
        val extras = SystemSettingsConfig.lookup
        RouteHelper.withModUser(id) { user =>
          RouteHelper.buildIndexHtml(codeLoader, id, extras, user)
        }
      },
      GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js") {
        RouteHelper.withModUser(id)(getLauncher)
      },
      GravityRoute.path(Gravity.GET, "maintenance-mode") {
        RouteHelper.withModUser(id)(getMaintenanceMode)
      },
      GravityRoute.path(Gravity.POST, "maintenance-mode-on") {
        RouteHelper.withModUser(id)(postMaintenanceMode(true))
      },
      GravityRoute.path(Gravity.POST, "maintenance-mode-off") {
        RouteHelper.withModUser(id)(postMaintenanceMode(false))
      },
      GravityRoute.path(Gravity.GET, "modules-hidden") {
        RouteHelper.withUser { user => ModuleVisibility.getModulesHidden(user) }
      },
      GravityRoute.path(Gravity.POST, "modules-hidden") {
        RouteHelper.withModUser(id) { user => ModuleVisibility.postModulesHidden(user) }
      },
      GravityRoute.pathPrefix("aws", AWSRoute.handler),
      GravityRoute.pathPrefix("azure", AzureRoute.handler))
    GravitySystem.fromRoutes(routes)
  }

  def getLauncher(user: User): Handler = { request =>
    // Keys that SystemSettingsConfig.lookup defines win, and RouteHelper's lookup is consulted
    // only for the rest. lift turns the combined map into the key => Option function that
    // substitute takes.
    val lookupMap = SystemSettingsConfig.lookup orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now {
      GravityResponse.javascript(JSLogic.substitute(lookupMap.lift))
    }
  }

  override def requiredPrivileges = List(Privilege("mod-maintainer", "Allowed to user the system in maintenance mode"))
  override def moduleCategory = ModuleCategory.Admin

  def getMaintenanceMode(user: User): Handler = { request =>
    // Task rather than Task.now, so the flag is read each time the task runs, not when the handler
    // is applied.
    Task {
      GravityResponse.text(MaintenanceMode.isEnabled.toString)
    }
  }

  def postMaintenanceMode(newValue: Boolean)(user: User): Handler = { request =>
    if (user.privileges contains "mod-maintainer") {
      // Only an actual change is audited and written. For example, POSTing "on" while the mode is
      // already on returns OK without an audit entry.
      if (MaintenanceMode.isEnabled != newValue) {
        // The audit entry is appended when the handler is invoked, before the returned task sets
        // the flag. as then discards the setter's result in favour of OkResponse.
        auditAppender.append(AuditAPI.AuditMessage(user.name, AuditAPI.Component(id, "Maintenance"),
                             AuditAPI.Success("MaintenanceMode", if (newValue) "Started" else "Stopped")))
        MaintenanceMode.setEnabledT(newValue).as(Gravity.OkResponse)
      } else Gravity.OkResponseT
    } else {
      // A missing privilege yields a bad-request response, not a failed task.
      Gravity.BadRequestResponseT("Insufficient privilege to alter maintenance mode")
    }
  }
}

object SystemSettingsModule {
  val id = "system-settings"

  def withModUser(fn: User => Handler): Handler = RouteHelper.withModUser(id)(fn)

  //defer thread creation until it's used
  lazy val shortIO: Scheduler = Scheduler.global
  /**
   * Creates a named IO scheduler service on first access. shortIO simply reuses the global
   * scheduler.
   */
  lazy val io: SchedulerService = Scheduler.io("system-settings")
}
