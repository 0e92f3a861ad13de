/*
 * Serves the queue monitor web page and its JSON endpoints. The routes cover the index page, a
 * launcher script rendered from the Logic template, the client script served by the code loader,
 * and two nested route groups under "job" and "engine". Every route is wrapped in withModUser(id),
 * which passes the user to the handler. Job actions go to JobsManager or to the SystemQueueManager
 * fetched from Elixir, and engine data comes from EngineInfoHelper. Bulk priority edits also
 * require the "mod-queue-monitor-job-edit" privilege that requiredPrivileges declares.
 */
package ambience
package queuemonitor

import io.circe.generic.auto._
import monix.eval.Task

import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity.{BadRequestResponse, BadRequestResponseT, Handler, ForbiddenResponseT, GET, OkResponse, POST}
import com.alvator.gravity.{GravityResponse, GravitySystem}
import com.alvator.gravity.GravityRoute.{path, pathOnly, pathPrefix}
import com.alvator.webserver.{
  CodeLoader,
  DefaultCodeLoader
}

import gravity.GravityHelper.{withJsonBody, seg1}
import module.{Module, PrivilegeSupplier, ProjectConfig, RouteHelper, UserDB}
import module.PrivilegeSupplier.Privilege
import queue.{QId, SystemQueueManager}

import com.alvator.arch.LoggingHelper2
import RouteHelper._

class QueueMonitorModule (
  val projectConfig : ProjectConfig,
  val codexDB       : CodexDB,
  val auditAppender : AuditAppender) extends Module with PrivilegeSupplier with LoggingHelper2 {

  val id  = "queue-monitor"
  val name = "Queue Monitor"
  val url  = "queue-monitor/index.html"

  lazy val AuditComponent = Component(id, "main")

  lazy val jobsManager = new JobsManager(this)
  /**
   * The queue manager is looked up in the Elixir registry on first use, so the first handler that
   * touches it triggers the lookup.
   */
  lazy val queueManager = Elixir.get[SystemQueueManager]

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = "js/elx-queue-monitor-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  val routes = List (
    path ( "index.html",                withModUser(id) { getIndexHtml() }),
    pathOnly(GET, "elx-launcher.js",    withModUser(id) { indexLauncher(QueueMonitorModule.Logic) }),
    codeLoader.route,
    pathPrefix ("job",                  withModUser(id) { jobRoute }),
    pathPrefix ("engine",               withModUser(id) { engineRoute })
  )

  val route = GravitySystem.fromRoutes(routes)

  /**
   * The nested route system is built anew on each call. Each inner path is wrapped in withModUser
   * again, so its handler gets its user from that wrapper, not from this method's parameter.
   */
  def jobRoute(user:UserDB.User) = GravitySystem.fromRoutes (List(
      path (POST,"delete/*",           withModUser(id) { postDeleteJob } ),
      path (POST,"cancel/*",           withModUser(id) { postCancelJob } ),
      path (GET,   "data",             withModUser(id) { getByStatusMap } ),
      path(POST, "bulk/priority",      withModUser(id) { postSetPriority })
  ))

  def engineRoute(user:UserDB.User) = GravitySystem.fromRoutes (List(
      path (GET,"data/",               withModUser(id) { getEngineData } )
  ))

  //----------------------------------------------------------------------------

  def getIndexHtml()(user: UserDB.User) : Handler = req =>
    RouteHelper.buildIndexHtml(codeLoader, "queuemonitor", Map.empty)(user)(req)

  def indexLauncher(template: Template)(user: UserDB.User) : Handler = req =>  {
    // The lookup is lifted into a function that returns an Option, so the template substitution
    // can tell a missing placeholder key from a present one.
    val lookup = RouteHelper.lookup(codeLoader, user)(req)

    Task(GravityResponse.javascript(template.substitute(lookup.lift)))
  }

  //----------------------------------------------------------------------------

  def getByStatusMap(user: UserDB.User): Handler = req =>
    for {
      // The sync wait is sequenced first, so the statuses are read only after the queue manager's
      // sync step has finished.
      _   <- queueManager.syncWaitTimeout()
      // Only the query parameter names are passed on, and their values are dropped. For example, a
      // request with parameters x=1 and y passes List("x", "y").
      json <- jobsManager.getByStatuses(user, req.parameters.items.map(p => p.name))
      res = GravityResponse.json(json)
    } yield res

  //----------------------------------------------------------------------------

  def getEngineData(user:UserDB.User) : Handler = _ =>
    for {
      json <- EngineInfoHelper.get()
    } yield GravityResponse.json(json)

  //----------------------------------------------------------------------------

  def postCancelJob(user: UserDB.User) : Handler = seg1 ( uuid => _ =>
    queueManager.cancel (user, uuid.value) .as(OkResponse)
  )

  /**
   * seg1 takes the one path segment after "delete/" as the job id. .as swaps the task's result for
   * OkResponse, and a failed task stays failed.
   */
  def postDeleteJob(user: UserDB.User) : Handler = seg1 ( uuid => _ =>
    queueManager.delete (user, uuid.value) .as(OkResponse)
  )

  def postSetPriority(user: UserDB.User) : Handler = withJsonBody { json => _ =>
    // The privilege is checked before the body is decoded, so a user without it gets Forbidden
    // even when the JSON is malformed.
    if (!user.privileges.contains("mod-queue-monitor-job-edit")) {
      log.info(s"User ${user.name} does not have permission update priority")
      ForbiddenResponseT("No permission to update priority")
    } else {
      // A body that doesn't decode as BulkPriorityRequest is logged and answered with a 400 "Bad
      // json".
      json.as[BulkPriorityRequest] match {
        case Left(err) =>
          log.warn(s"Unable to SetPriority ${err.getMessage}")
          BadRequestResponseT("Bad json")
        case Right(req) =>
          // A Left message from updatePriority is returned to the client as a 400 with that text,
          // and a Right becomes a plain OK.
          jobsManager.updatePriority(user, req.ids, req.priority) map {
            case Left(msg) => BadRequestResponse(msg)
            case Right(_) => OkResponse
          }
      }
    }
  }

  //----------------------------------------------------------------------------

  def requiredPrivileges = List(
    Privilege("mod-queue-monitor-job", "Allowed to view Job Queue"),
    Privilege("mod-queue-monitor-job-edit", "Allowed to edit Job Queue")
  )
}

/**
 * Logic is the launcher script template. Its ${...} placeholders are filled from the lookup in
 * indexLauncher, and the script then builds a QueueMonitor once the document is ready.
 */
object QueueMonitorModule {

  // Templates -----------------------------------------------------------------

  val Logic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,queue-monitor};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new QueueMonitor(); } );
      |""".stripMargin)
}
