/*
 * Serves a user's module chooser over HTTP: which modules they may open, the same modules in named
 * groups, favourites and pins, and recently opened files. A user's modules come from their "mod-"
 * privileges plus every registered module that no privilege names. Modules listed in the "hidden"
 * field of the ModuleVisibility document in the "Ambience" collection are then removed.
 * Recent-file links get an icon chosen from the first segment of their URL. routes binds each
 * handler to one user.
 */
package ambience.services

import ambience.Hyperlink
import ambience.gravity.GravityHelper._
import ambience.module.{Module, UserDB}
import ambience.services.ServiceChooser.GroupedServices
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.bson.BsonETL._
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFilter.{And, Eq, Exists}
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}

import scala.util.Try

class ServiceChooserRoute(module: ServiceChooser) extends LoggingHelper2 {
  import UserDB.User

  implicit val scheduler: Scheduler = Scheduler.global
  
  /**
   * Being lazy, the collection is not looked up until first used, and memoize makes that lookup
   * run once, with hiddenModules reusing the result.
   */
  lazy val ambienceCltnT = Elixir.get[CodexDB].getCodexCollection("Ambience").memoize

  /**
   * Selects the single settings document whose "hidden" string list names module ids to leave out
   * of getUserModules.
   */
  val ModuleVisibility: Eq = Eq("_id", BsonString("ModuleVisibility"))

  def routes(user: User) = List(
    GravityRoute.pathOnly(GET, "user-modules", getUserModulesHandler(user)),

    GravityRoute.pathOnly(POST, "add-favourite", addFavourite(user)),
    GravityRoute.pathOnly(POST, "remove-favourite", removeFavourite(user)),
    
    GravityRoute.pathOnly(POST, "add-pin", addPin(user)),
    GravityRoute.pathOnly(POST, "remove-pin", removePin(user)),
    
    GravityRoute.pathOnly(GET, "modules", getModulesHandler(user)),

    GravityRoute.pathOnly(GET, "grouped-modules", getGroupedModulesHandler(user)),

    GravityRoute.pathOnly(GET, "recent-files", getRecentFilesHandler(user)),
    GravityRoute.pathOnly(POST, "delete-recent-files", deleteRecentFilesHandler(user)),
    GravityRoute.pathOnly(POST, "add-recent-file", RecentFilesHandler.addRecentFile(user))
  )

  /**
   * Matches a user document by ObjectId only when it is enabled and has a name field.
   */
  def userIdFilter(id: String): CodexFilter =
    And(Eq("_id", BsonObjectId(id)), Eq("enabled", BsonBoolean(true)), Exists("name"))

  def getServices(user: User): Set[ServiceInfo] = {
    // A privilege "mod-reports" becomes the module name "reports". Names with no registered module
    // are dropped because flatMap skips the empty Option.
    val modGroups = user.privileges.filter(_.startsWith("mod-")).map(_.stripPrefix("mod-"))

    modGroups.flatMap(name => module.moduleRegister.module(name)).map(m => ServiceInfo(m.id, m.name, m.url, moduleIcon(m)))
  }

  /**
   * The Tasks run one after another. Both module sets are Sets, so an equal ServiceInfo found by
   * both paths appears once, and hidden ids are filtered out afterwards.
   */
  def getUserModules(user: User): Task[SCResponse] = for {
    userSI <- allModulesForUser(user)
    otherSI <- allModulesWithNoPrivilege()
    prefs <- UserPreferencesHandler.load(user)
    hidden <- hiddenModules()
    recent <- RecentFilesHandler.getRecentFiles(user)
  } yield SCResponse((userSI ++ otherSI).filterNot(si => hidden.contains(si.id)), prefs, recent.map(addIcon))

  def allModulesForUser(user: User): Task[Set[ServiceInfo]] = Task {
    val modGroups = user.privileges.filter(_.startsWith("mod-")).map(_.stripPrefix("mod-"))

    modGroups.flatMap(name => module.moduleRegister.module(name)).map(m => ServiceInfo(m.id, m.name, m.url, moduleIcon(m)))
  }

  /**
   * If no privilege anywhere is named "mod-help", a registered module with id "help" is offered to
   * every user.
   */
  def allModulesWithNoPrivilege(): Task[Set[ServiceInfo]] = allModulePrivileges().map(all =>
    module.moduleRegister.modules.filterNot(m => all.contains(m.id))
      .map(m => ServiceInfo(m.id, m.name, m.url, moduleIcon(m))).toSet)

  def hiddenModules(): Task[Set[String]] = for {
    cltn <- ambienceCltnT
    // If the document or its "hidden" field is absent, the result is an empty set and nothing is
    // hidden.
    optDoc <- cltn.findO(ModuleVisibility).firstOptionL
  } yield optDoc.flatMap(doc => getStringList(doc, "hidden")).map(_.toSet).map(ss => ss.map(_.getValue))
    .getOrElse(Set.empty[String])

  def allModulePrivileges(): Task[Set[String]] = Elixir.get[UserDB].getPrivileges().toListL
    .map(_.map(_.name).filter(_.startsWith("mod-")).map(_.stripPrefix("mod-")).toSet)

  def moduleIcon(m: Module): String = moduleIcon(m.id, "elx-icon fad fa-cube")

  def moduleIcon(moduleId: String, default: String): String = {
    val path = s"ambience.modules.${moduleId}.icon"
    // If the config lookup throws, for example on a non-string value, Try falls back to the
    // default icon.
    Try(if (module.config.hasPath(path)) module.config.getString(path) else default).toOption.getOrElse(default)
  }

  def addFavourite(user: User) = parameter("module") { module => _ =>
    UserPreferencesHandler.favourite(user, module).as(OkResponse)
  }

  def removeFavourite(user: User) = parameter("module") { module => _ =>
    UserPreferencesHandler.unfavourite(user, module).as(OkResponse)
  }

  def addPin(user: User) = parameter("module") { module => _ =>
    UserPreferencesHandler.pin(user, module).as(OkResponse)
  }

  def removePin(user: User) = parameter("module") { module => _ =>
    UserPreferencesHandler.unpin(user, module).as(OkResponse)
  }

  def getGroupedServices(user: User): List[GroupedServices] = {
    val services: Set[ServiceInfo] = getServices(user)
    val serviceMap: Map[String, ServiceInfo] = services.map(s => s.id -> s).toMap

    // Services whose id appears in module.Grouped are left out of the trailing unnamed group.
    val ungrouped = services.filterNot(s => module.Grouped.contains(s.id))

    // Each group keeps its own key order, and keys the user lacks are dropped. Groups that end up
    // empty are removed, but the unnamed group is always appended, even when it is empty.
    val selectedGroups: List[GroupedServices] = module.Groups.map { group =>
      GroupedServices(group._1, group._2.flatMap { key =>
        serviceMap.get(key)
      })
    }.filter(_.group.nonEmpty)

    selectedGroups ::: List(GroupedServices("", ungrouped.toList.sortBy(_.name)))
  }

  def addIcon(hyperlink: Hyperlink) = {
    val icon = getModuleIcon(hyperlink.url)
    RecentFile(hyperlink.label, hyperlink.url, icon)
  }

  def getModuleIcon(url: String): String = {
    // "repository/a/b.docx" gives id "repository" and the Word icon. "/x" gives an empty id and
    // the external-link icon. "reports/1" uses the icon configured for reports, or else the
    // external-link icon.
    val moduleId = url.takeWhile(_ != '/')

    if (moduleId.isEmpty) {
      "elx-icon fad fa-external-link"
    } else if (moduleId == "repository") {
      repositoryIcon(url)

    } else moduleIcon(moduleId, "elx-icon fad fa-external-link")
  }

  /**
   * Lowercasing first lets "Plan.RML" match ".rml".
   */
  def repositoryIcon(url: String) = url.toLowerCase match {
    case test if test.endsWith(".rml") => "elx-icon fad fa-file-invoice"
    case test if test.endsWith(".docx") => "elx-icon fad fa-file-word"
    case test if test.endsWith(".ds") => "elx-icon fad fa-file-spreadsheet"
    case _ => "elx-icon fad fa-file"
  }

  def getModulesHandler(user: User): Handler = _ => Task {
    GravityResponse.json(getServices(user).asJson)
  }

  def getUserModulesHandler(user: User): Handler = _ => getUserModules(user).map(_.asJson)
    .map(j => GravityResponse.json(j))

  def getGroupedModulesHandler(user: User): Handler = _ => Task {
    GravityResponse.json(getGroupedServices(user).asJson)
  }

  def getRecentFilesHandler(user: User): Handler = _ =>
    RecentFilesHandler.getRecentFiles(user).map(links => links.map(addIcon))
      .map(f => GravityResponse.json(f.asJson))

  def deleteRecentFilesHandler(user: User): Handler = _ =>
    RecentFilesHandler.deleteRecentFiles(user).map(_ => OkResponse)

  /**
   * The label is trimmed before it is stored, but the url is not. A blank label returns
   * BadRequestResponseT and stores nothing.
   */
  def postAddRecentFileHandler(user: User): Handler = formItems("label", "url") {
    (label, url) => _ =>
      if (label.trim.nonEmpty) {
        val hyperlink = Hyperlink(label.trim, url)
        RecentFilesHandler.addRecentFile(user, hyperlink).map(_ => OkResponse)
      } else BadRequestResponseT
  }
}

/**
 * Offers the same user filter without needing a ServiceChooserRoute instance.
 */
object ServiceChooserRoute {
  def userIdFilter(id: String): CodexFilter =
    And(Eq("_id", BsonObjectId(id)), Eq("enabled", BsonBoolean(true)), Exists("name"))
}
