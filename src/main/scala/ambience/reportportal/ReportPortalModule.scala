/*
 * Serves the report portal's page, client script and JSON endpoints, all scoped to the requesting
 * user. `route` wraps `authRoute` in `withUser`, so every path handler is built for the user
 * resolved there. Most handlers pull a path segment with `seg1` or decode a JSON body, call an
 * operation such as `GetResult` or `SetAccess`, and turn its outcome into a `GravityResponse`. The
 * user list offered for sharing is either every portal user with every role, or only users sharing
 * the caller's roles, depending on a flag read lazily from the companion object's configuration.
 */
package ambience
package reportportal

import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper._
import ambience.module.ModuleCategory.Supplier
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.RouteHelper._
import ambience.module.{Module, ModuleCategory, PrivilegeSupplier, ProjectConfig, UserDB}
import ambience.module.UserDB.RoleIdName
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity.{GET, Handler, POST}
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

class ReportPortalModule(projectConfig: ProjectConfig, codexDB: CodexDB) extends Module
  with Supplier
  with PrivilegeSupplier
  with LoggingHelper2 {

  import Collections._

  val id: String = "report-portal"
  val name: String = "Report Portal"
  val url: String = s"$id/index.html"
  val moduleCategory: ModuleCategory = ModuleCategory.Services

  // Runs once at construction, so `ReportPortalAPI` is registered as the
  // `ambience.api.ReportPortal` instance whenever this module is created.
  Elixir.registerInstance[ambience.api.ReportPortal](ReportPortalAPI)

  val route: Handler = withUser(authRoute)

  def requiredPrivileges: List[Privilege] = List(
    Privilege("mod-report-portal-admin", "Allows administering other user's report portal contents"),
    Privilege("mod-report-portal-share", "Allows direct sharing of reports with other users")
  )

  def authRoute(user: UserDB.User): Handler = GravitySystem.fromRoutes {
    GravityRoute.path("index.html", indexHtml(user)) ::
      GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader, JSLogic)(_))) ::
      codeLoader.route ::
      GravityRoute.path("my-reports", _ => GetMyReports(user).map(_.asJson).map(GravityResponse.json)) ::
      GravityRoute.path("scheduled-reports", _ => GetScheduledReports(user).map(_.asJson).map(GravityResponse.json)) ::
      GravityRoute.path("job-info/*", getJobInfo(user)) ::
      GravityRoute.path("tagged-reports", _ => GetTaggedReports(user).map(_.asJson).map(GravityResponse.json)) ::
      GravityRoute.path("get-reports", _ => GetReports(user).map(_.asJson).map(GravityResponse.json)) ::
      GravityRoute.path("recent-results", _ => GetRecentResults(user).map(_.asJson).map(GravityResponse.json)) ::
      GravityRoute.path("archived-results", _ => GetArchivedResults(user).map(_.asJson).map(GravityResponse.json)) ::
      GravityRoute.path("shared-results", _ => GetSharedResults(user).map(_.asJson).map(GravityResponse.json)) ::
      GravityRoute.path("users", withModUser(id)(getUsers)) ::
      GravityRoute.path("my-result/*", getMyResult(user)) ::
      GravityRoute.path("shared-result/*", getSharedResult(user)) ::
      GravityRoute.path(POST, "add-to-results", postAddToResults(user)) ::
      GravityRoute.path(POST, "rename-folder", postRenameFolder(user)) ::
      GravityRoute.path(POST, "rename-result", postRenameResult(user)) ::
      GravityRoute.path(GET, "get-access/*", getAccess(user)) ::
      GravityRoute.path(POST, "set-access/*", setAccess(user)) ::
      GravityRoute.path(POST, "delete", postDelete(user)) ::
      GravityRoute.path("download-job/*", downloadJob(user)) ::
      GravityRoute.path("view-job/*/*", viewJob(user)) :: Nil
  }

  /**
   * A `Some` from `GetJobInfo` is returned as JSON and a `None` becomes a not-found response.
   */
  def getJobInfo(user: UserDB.User): Handler =
    seg1 { seg =>
      _ => GetJobInfo(user, seg.value).map {
        case Some(json) => GravityResponse.json(json)
        case _ => Gravity.NotFoundResponse
      }
    }

  /**
   * This handler and `getSharedResult` make the same call, so any difference between owned and
   * shared results is decided inside `GetResult`.
   */
  def getMyResult(user: UserDB.User): Handler =
    seg1 { seg =>
      req => GetResult(user, seg.value, req.parameter("download") contains "true")
    }

  def getSharedResult(user: UserDB.User): Handler =
    seg1 { seg =>
      req => GetResult(user, seg.value, req.parameter("download") contains "true")
    }

  def getAccess(user: UserDB.User): Handler =
    seg1 { seg =>
      _ => GetAccess(user, seg.value).map(_.asJson).map(GravityResponse.json)
    }

  /**
   * A `Left` from `SetAccess` carries its message into the bad-request response; any `Right` gives
   * a plain OK.
   */
  def setAccess(user: UserDB.User): Handler =
    seg1 { seg =>
      withJsonBody { json =>
        _ => SetAccess(user, seg.value, json).map {
          case Right(_) => Gravity.OkResponse
          case Left(err) => Gravity.BadRequestResponse(err)
        }
      }
    }

  /**
   * The body must decode as a JSON array; an object or scalar body is rejected with a bad request.
   */
  def postDelete(user: UserDB.User): Handler =
    withJsonBody { json =>
      _ => json.as[List[Json]] match {
        case Right(ids) => deleteRecords(user, ids)
        case _ => Gravity.BadRequestResponseT
      }
    }

  /**
   * Each element contributes a path, an id, both or neither. For example,
   * `[{"path":"a"},{"id":"x"},{"path":"c","id":"y"}]` yields paths a and c and ids x and y. Path
   * deletion runs before id deletion, their counts are summed for the log, and OK is returned even
   * when nothing was deleted.
   */
  def deleteRecords(user: UserDB.User, jsons: List[Json]): Task[GravityResponse] = {
    val paths = jsons.flatMap(asPath)
    val ids = jsons.flatMap(asId)

    val countT = for {
      countA <- DeletePaths(user, paths)
      countB <- DeleteIds(user, ids)
    } yield countA + countB

    countT.map { count =>
      log.info(s"User ${user.name} deleted $count reports")
      Gravity.OkResponse
    }
  }

  /**
   * A missing or non-string `path` field yields `None`, so that element is skipped rather than
   * failing the request.
   */
  def asPath(json: Json): Option[Path] =
    json.hcursor.downField("path").as[String].map(Path(_)).toOption

  def asId(json: Json): Option[String] =
    json.hcursor.downField("id").as[String].toOption

  /**
   * All three POST handlers follow the same pattern: a body that fails to decode into the
   * operation's input type gets a bad request and never reaches the operation.
   */
  def postAddToResults(user: UserDB.User): Handler =
    withJsonBody { json =>
      _ => json.as[AddToResults.Location] match {
        case Right(loc) => AddToResults(user, loc)
        case _ => Gravity.BadRequestResponseT
      }
    }

  def postRenameFolder(user: UserDB.User): Handler =
    withJsonBody { json =>
      _ => json.as[RenameFolder.Info] match {
        case Right(info) => RenameFolder(user, info)
        case _ => Gravity.BadRequestResponseT
      }
    }

  def postRenameResult(user: UserDB.User): Handler =
    withJsonBody { json =>
      _ => json.as[RenameResult.Info] match {
        case Right(info) => RenameResult(user, info)
        case _ => Gravity.BadRequestResponseT
      }
    }

  def getUsers(user: UserDB.User): Handler = { _ =>
    val ret = if (ReportPortalModule.LimitSharingByRole) getLimitedUsers(user) else getAllUsers(user)
    ret.map(_.asJson).map(GravityResponse.json)
  }

  /**
   * Returns the portal users other than the requester, together with every role `userDB` knows.
   */
  def getAllUsers(user: UserDB.User): Task[AllUserRoles] =
    for {
      users <- getUsersWithPrivilege(user)
      roleIdNames <- userDB.getRoleIdNames().toListL
      roles = roleIdNames.map { rol => Role(rol.id, rol.name) }
    } yield AllUserRoles(users, roles)

  /**
   * If the `mod-report-portal` privilege does not exist, the list is empty. The requester is
   * removed by `==` on a `User` built from their id and name.
   */
  def getUsersWithPrivilege(excluding: UserDB.User): Task[List[User]] = {
    val u = User(excluding.id, excluding.name)

    userDB.getPrivilege("mod-report-portal").flatMap { optModRP =>
      optModRP.map(userDB.getUsersWithPrivilege(_)).map(_.toListL).getOrElse(Task.now(Nil))
        .map { users => users.map { x => User(x.id, x.name) }.filterNot(exclude(u)) }
    }
  }

  def exclude(u: User)(test: User): Boolean = u == test

  /**
   * The role-based view is passed through `retainUsers` with the privileged user list.
   */
  def getLimitedUsers(user: UserDB.User): Task[AllUserRoles] =
    for {
      users <- getUsersWithPrivilege(user)
      limited <- getLimitedUsers(user.roles.toList)
    } yield limited.retainUsers(users)

  /**
   * Recurses over the caller's roles, querying one role at a time in order and combining results
   * as `ab + a`. No roles gives an empty result.
   */
  def getLimitedUsers(roles: List[RoleIdName]): Task[AllUserRoles] = roles match {
    case Nil => Task.now(AllUserRoles(Nil, Nil))
    case hd :: tl => for {
      a <- getLimitedUsers(hd)
      ab <- getLimitedUsers(tl)
    } yield ab + a
  }

  /**
   * The `UserDB.Role` lookup key is built from the role's id, name and enabled flag, with an empty
   * string and an empty set in the other two fields.
   */
  def getLimitedUsers(role: RoleIdName): Task[AllUserRoles] = {
    val ur = UserDB.Role(role.id, role.name, "", Set.empty, role.enabled)
    userDB.getUsersWithRole(ur).toListL.map { users =>
      AllUserRoles(users.map { u => User(u.id, u.name) }, List(Role(role.id, role.name)))
    }
  }

  def downloadJob(user: UserDB.User): Handler = seg1 { seg => _ => GetJob(user, seg.value, download = true) }

  def viewJob(user: UserDB.User): Handler = seg1 { seg => _ => GetJob(user, seg.value, download = false) }

  /**
   * With id `report-portal` the script is `js/elx-report-portal-client-fastopt.js`.
   */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * The loader is captured once, so every user's index page is built with the same `codeLoader`.
   */
  lazy val indexHtml: UserDB.User => Handler = {
    val loader = codeLoader
    user => buildIndexHtml(loader, id, user)
  }

  /**
   * The `${...}` placeholders are filled through `Template`. Once the document is ready, the page
   * starts a `JSLauncher`.
   */
  val JSLogic = Template(
    """elx = {};
      |elx.i18n =${i18n:ui,report-portal,queue-monitor};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)
}

/**
 * `config` is fetched from `Elixir` on first use, and each lazy setting is read then, so a missing
 * key fails at that point rather than at startup. `OneDayMs` is a `Long`, so 30 days gives
 * 2,592,000,000 ms, which is beyond the `Int` range.
 */
object ReportPortalModule {
  lazy val config: Config = Elixir.get[Config]
  lazy val LimitSharingByRole: Boolean = config.getBoolean("ambience.report-portal.limit-sharing-by-role")
  lazy val ArchiveResultsDays: Int = config.getInt("ambience.report-portal.archive-results-days")
  val OneDayMs: Long = 86400000L
  lazy val ArchiveResultsMs: Long = OneDayMs * ArchiveResultsDays
}
