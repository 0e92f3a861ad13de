/*
 * Serves the scheduler's web pages, JSON endpoints and trigger and calendar editors, and holds the
 * managers they delegate to. Each manager is a lazy value built with the module itself, so it is
 * created on first use. Page and launcher handlers fill templates through a chain of
 * partial-function lookups: the path id first, then the time-zone and MIME-type extras, then the
 * code loader's base values. With firing synchronisation on, computeNextFirings announces itself
 * on the EventBus, and other systems rerun their firing computer when they receive the event. The
 * companion object reads the "ambience.scheduler" settings lazily and converts BSON to JSON.
 */
package ambience.scheduler

import ambience.api.Repository
import ambience.codex.UUIDDocumentRoute
import ambience.framework.{EventBus, HtmlResponseBuilder}
import ambience.gravity.GravityHelper
import ambience.module.RouteHelper._
import ambience.module.UserDB.User
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig, RouteHelper}
import ambience.scheduler.AddTrigger.AddStructure
import ambience.scheduler.Model.Trigger
import ambience.scheduler.calendar.CalendarManager
import ambience.scheduler.forecast.Forecaster
import ambience.scheduler.report.LoadJobInfo
import ambience.scheduler.status.StatusManager
import ambience.scheduler.trigger.{TriggerManager, TriggerResetInProgress, TriggerRoute, TriggerSetEnabled}
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.Component
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2}
import com.alvator.arch.param.Template
import com.alvator.codex.{CodexDB, CodexFilter, CodexUpdate}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import com.alvator.gravity.GravitySystem.fromRoutes
import com.alvator.mongodb.BsonTransform
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, I18N}
import io.circe.{Encoder, Json}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonInt64, BsonNull, BsonString, BsonValue}

import java.io.File
import java.time.ZoneId
import scala.concurrent.duration.{FiniteDuration, MILLISECONDS}
import scala.jdk.DurationConverters._

class SchedulerModule(
  val projectConfig: ProjectConfig,
  val auditAppender: AuditAPI.AuditAppender,
  val codexDB: CodexDB,
  val clock: Clock
) extends Module with PrivilegeSupplier with LoggingHelper2 {
  import SchedulerModule._

  val id = "scheduler"
  val name = "Scheduler"
  val url = s"$id/index.html"

  /**
   * Read while the module is being built, so a missing setting stops construction rather than
   * failing later. It also decides whether the event subscription below is started at all.
   */
  val SynchroniseFiringComputers: Boolean = projectConfig.config.getBoolean("ambience.scheduler.synchronise-firing-computers.enabled")

  val startupProcess = new StartupProcess(this)

  Elixir.registerInstance[SchedulerModule](this)

  /**
   * Answers only "elx-timezones" and "elx-mimeTypes". Any other key falls through to whichever
   * lookup is chained after it.
   */
  val handleExtras: PartialFunction[String, String] = handleTimeZones orElse handleMimeTypes

  // Recompute firings when another system announces it has done so
  if (SynchroniseFiringComputers) {
    log.info("SynchroniseFiringComputers=true")
    // Events this system sent itself are dropped, because computeNextFirings already runs the
    // computer locally after broadcasting. Each remaining event runs the firing computer inside
    // map. The stream is started fire-and-forget on the global scheduler, so construction does not
    // wait for it.
    EventBus.events.
      filter(msg => (msg.systemId != EventBus.systemId && msg.eventType == "scheduler/computeNextFirings")).
      map(
        msg => {
          log.info(s"Received ${msg.eventType} from ${msg.systemId}")
          firingComputer.run()
        }
      ).completedL.runAsyncAndForget(Scheduler.global)
  }

  /**
   * Both outcomes are plain text. An empty body means the expression is valid; otherwise the
   * client gets the message, so "java.text.ParseException: X" is returned as "X".
   */
  private def validateCron(cron: String): GravityResponse = {
    SchedulerUtil.validateCRON(cron) match {
      case LogMessage.None => GravityResponse.text("")
      case message         => GravityResponse.text(message.msg.stripPrefix("java.text.ParseException: "))
    }
  }

  /**
   * Encodes the task's result with the implicit circe Encoder. A failed task stays failed and is
   * not turned into an error response here.
   */
  def toResponse[T](task: Task[T])(implicit encoder: Encoder[T]): Task[GravityResponse] = task.map(t => GravityResponse.json(t.asJson))

  /**
   * Either privilege is enough. Both withSchedulerOrPortalUser and the trigger route's write check
   * depend on this test.
   */
  def hasSchedulerOrPortalPrivileges(user: User): Boolean = (user.privileges.contains("mod-scheduler") || user.privileges.contains("mod-report-portal"))

  /**
   * Declares only the calendar and admin privileges. The mod-scheduler and mod-report-portal names
   * tested above are not listed here.
   */
  def requiredPrivileges: List[PrivilegeSupplier.Privilege] = List(
    PrivilegeSupplier.Privilege("mod-scheduler-calendar", "Allows Calendar administration"),
    PrivilegeSupplier.Privilege("mod-scheduler-admin", "Allows administration of triggers belonging to others (mod-scheduler required also)")
  )

  /**
   * With id "scheduler" the client script path becomes "js/elx-scheduler-client-fastopt.js".
   */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    override def WebScript: String = s"js/elx-$id-client-fastopt.js"
    override def WebRootDir: File  = projectConfig.WebRootDir
  }

  lazy val codeLoader                     = new DynamicCodeLoader(codeLoaderOptions)
  lazy val calendarManager                = new CalendarManager(this)
  /**
   * Calendar documents are served through the generic UUID route, which is given the
   * "mod-scheduler-calendar" privilege name.
   */
  lazy val calendarRoute: UUIDDocumentRoute = new UUIDDocumentRoute(calendarManager, "mod-scheduler-calendar")
  lazy val statusManager                  = new StatusManager(this)
  lazy val triggerManager                 = new TriggerManager(this)

  /**
   * Write access is widened so that any user with scheduler or portal privilege may write. Every
   * other user gets the forbidden response without the wrapped handler being called.
   */
  lazy val triggerRoute                   = new TriggerRoute(triggerManager) {
    override def canWrite(user: User)(fn: User => Handler)(request: GravityRequest): Task[GravityResponse] = {
      if (hasSchedulerOrPortalPrivileges(user)) {
        fn(user)(request)
      }
      else {
        ForbiddenResponseT
      }
    }
  }

  lazy val chainSetManager                = new ChainSetManager(this)
  lazy val firingComputer                 = new FiringComputer(this)
  /**
   * Looked up from Elixir on first use, so a Repository must be registered before the reports
   * endpoint is first called.
   */
  lazy val repository                     = Elixir.get[Repository]

  lazy val route: Handler = fromRoutes(routes)

  /**
   * Wrapped in Task so the clock is read each time the task runs, not when it is built.
   */
  def clockNow(): Task[Long] = Task(clock.now)

  /**
   * Gives a single-element stream. It emits true only when exactly one document matched the
   * trigger's _id; a trigger without an id fails the stream instead. A fire time is stored as {ms:
   * <Long>}, and None clears the field to BSON null.
   */
  def updateMongoDBFireTime(trigger: Trigger): Observable[Boolean] = {
    trigger._id match {
      case Some(id) =>
        log.info(s"Updating trigger ${trigger.name} with new nextFireTime: ${trigger.status.nextFireTime}")
        val update = trigger.status.nextFireTime match {
          case Some(nextFireTime) =>
            CodexUpdate.Set("status.nextFireTime", BsonDocument("ms" -> BsonInt64(nextFireTime.ms)))
          case None                 => CodexUpdate.Set("status.nextFireTime", BsonNull())
        }
        val ret = Collections.triggersCltnT flatMap {
          _.updateOneT(CodexFilter.Eq("_id", BsonString(id)), update) map { _.getMatchedCount == 1L }
        }
        Observable.fromTask(ret)
      case None                =>
        Observable.raiseError(new RuntimeException(s"Trigger has no id: ${trigger}"))
    }
  }

  /**
   * Broadcasts before the local run, so peers can start computing without waiting for this system
   * to finish.
   */
  def computeNextFirings(): Unit = {
    if (SynchroniseFiringComputers) Elixir.get[EventBus].addEvent("scheduler/computeNextFirings", org.mongodb.scala.bson.collection.immutable.Document())
    firingComputer.run()
  }

  /**
   * Placeholders written as ${...} are filled by the lookup passed to substitute. The three
   * templates differ only in which client object their last line starts.
   */
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,scheduler};
      |elx.parameters = ${elx-parameters};
      |elx.timezones = ${elx-timezones};
      |elx.mimeTypes = ${elx-mimeTypes};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  /**
   * The trigger id sits inside a JavaScript string literal, so it is escaped by jsStringContent
   * before it is inserted.
   */
  val TELogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,scheduler};
      |elx.parameters = ${elx-parameters};
      |elx.timezones = ${elx-timezones};
      |elx.mimeTypes = ${elx-mimeTypes};
      |$(document).ready(function() { new TriggerFrame("${triggerId}"); } );
      |""".stripMargin)

  val CELogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,scheduler};
      |elx.parameters = ${elx-parameters};
      |elx.timezones = ${elx-timezones};
      |elx.mimeTypes = ${elx-mimeTypes};
      |$(document).ready(function() { new CalendarFrame("${calendarId}"); } );
      |""".stripMargin)

  /**
   * Pages, logs, forecast and run-now need the scheduler module user. Reports, trigger and
   * calendar editing accept scheduler or portal users. validate-cron has no user check.
   */
  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path("index.html") {
      withModUser(id) { user => buildIndexHtml(codeLoader, id, user) }
    },
    GravityRoute.pathOnly(GET)("elx-launcher.js") {
      withModUser(id) { user => elxLauncher(user) }
    },
    GravityRoute.path("status") { withModUser(id) { user => loadStatus(user) } },
    GravityRoute.path("etl-logs/*") { withModUser(id) { user => loadETLLogs(user) } },
    GravityRoute.path("report-logs/*") { withModUser(id) { user => loadReportLogs(user) } },
    GravityRoute.path("chainsets") { withModUser(id) { user => loadChainsets(user) } },
    GravityRoute.path("reports") { withSchedulerOrPortalUser { user => loadReports(user) } },
    GravityRoute.path("forecast") { withModUser(id) { user => loadForecast(user) } },
    GravityRoute.pathPrefixOnly(POST)("run-now-by-id") { withModUser(id) { user => runNowById(user) } },
    GravityRoute.pathPrefixOnly(POST)("run-now-by-name") { withModUser(id) { user => runNowByName(user) } },
    GravityRoute.pathOnly(POST)("validate-cron") { validateCron },
    GravityRoute.path("trigger-edit/*/index.html") { withSchedulerOrPortalUser { user => triggerEdit(user) } },
    GravityRoute.pathOnly(GET)("trigger-edit/*/elx-launcher.js") { withSchedulerOrPortalUser { user => elxTriggerEditLauncher(user) } },
    GravityRoute.pathOnly(POST)("trigger-add") { withSchedulerOrPortalUser { user => triggerAdd(user) } },
    GravityRoute.pathOnly(POST)("trigger/set-enabled") { withSchedulerOrPortalUser { user => TriggerSetEnabled(user) } },
    GravityRoute.pathOnly(POST)("trigger/reset-in-progress") { withSchedulerOrPortalUser { user => TriggerResetInProgress(user) } },
    GravityRoute.pathPrefix("trigger") { withSchedulerOrPortalUser { user => triggerRoute.route(user).handler } },
    GravityRoute.path("calendar-edit/*/index.html") { withModUser(id) { user => calendarEdit(user) } },
    GravityRoute.pathOnly(GET)("calendar-edit/*/elx-launcher.js") { withModUser(id) { user => elxCalendarEditLauncher(user) } },
    GravityRoute.pathPrefix("calendar") { withSchedulerOrPortalUser { user => calendarRoute.route(user).handler } },
    codeLoader.route
  )

  /**
   * Puts the first path segment into a single-key Map, so the partial function is defined only for
   * "triggerId".
   */
  def triggerId(fn: PartialFunction[String, String] => Handler): Handler =
    GravityHelper.seg1 { seg => fn(Map("triggerId" -> seg.value)) }

  def calendarId(fn: PartialFunction[String, String] => Handler): Handler =
    GravityHelper.seg1 { seg => fn(Map("calendarId" -> seg.value)) }

  /**
   * JSON-encodes the value, then removes the outer quotes so it fits inside the template's own
   * double quotes. For example a"b becomes "a\"b", which is cut down to a\"b.
   */
  private def jsStringContent(idMap: PartialFunction[String, String]): PartialFunction[String, String] =
    idMap andThen { value =>
      val quoted = Json.fromString(value).noSpaces
      quoted.substring(1, quoted.length - 1)
    }

  /**
   * lift turns the chained partial function into the Option-returning function that substitute
   * expects. Because handleExtras comes first, its two keys win over the code loader's values.
   */
  def elxLauncher(user: User): Handler = { request =>
    val lookup: PartialFunction[String, String] = handleExtras orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
  }

  def elxTriggerEditLauncher2(user: User): Handler = {
    triggerId { idMap =>
      lookup(codeLoader, user) { baseMap => request =>
        val lookup = jsStringContent(idMap) orElse (handleExtras orElse baseMap)
        Task.now(GravityResponse.javascript(TELogic.substitute(lookup.lift)))
      }
    }
  }

  /**
   * The id map is consulted first, so the path's triggerId takes precedence over any value of the
   * same key further down the chain.
   */
  def elxTriggerEditLauncher(user: User): Handler = {
    triggerId { idMap =>
      request => {
        val lookup = jsStringContent(idMap) orElse (handleExtras orElse RouteHelper.lookup(codeLoader, user, request))
        Task.now(GravityResponse.javascript(TELogic.substitute(lookup.lift)))
      }
    }
  }

  def elxCalendarEditLauncher(user: User): Handler = {
    calendarId { idMap =>
      request => {
        val lookup = jsStringContent(idMap) orElse (handleExtras orElse RouteHelper.lookup(codeLoader, user, request))
        Task.now(GravityResponse.javascript(CELogic.substitute(lookup.lift)))
      }
    }
  }

  /**
   * lookup(codeLoader, user) builds the base lookup and hands it to buildCalendarHtml, which adds
   * the calendar id from the path.
   */
  def calendarEdit(user: User): Handler = {
    lookup(codeLoader, user) {
      buildCalendarHtml
    }
  }

  /**
   * A user without either privilege is logged and given the forbidden handler, so the inner
   * handler is never built for them.
   */
  def withSchedulerOrPortalUser(inner: User => Handler): Handler =
    withUser { user =>
      if (hasSchedulerOrPortalPrivileges(user)) {
        inner(user)
      } else {
        log.info(s"User ${user.name} does not have privilege mod-scheduler or mod-report-portal")
        ForbiddenHandler
      }
    }

  /**
   * A body that does not decode as AddStructure is logged and answered with a bare 400. If
   * AddTrigger returns Left, its message becomes the 400 body; Right returns the new id as text.
   */
  def triggerAdd(user: User): Handler =
    GravityHelper.withJsonBody { json => _ =>
      json.as[AddStructure] match {
        case Right(as) =>
          AddTrigger(user, as) map {
            case Right(id) => GravityResponse.text(id)
            case Left(msg) => BadRequestResponse(msg)
          }
        case Left(err) =>
          log.error(s"triggerAdd: $err")
          BadRequestResponseT
      }
    }

  def triggerEdit(user: User): Handler = {
    lookup(codeLoader, user) {
      buildTriggerHtml
    }
  }

  /**
   * Renders _trigger.html in the request's Accept-Language, with the path id placed ahead of the
   * base lookup. If buildHtml gives None the response is 404. Task delays the rendering until the
   * handler's task runs.
   */
  def buildTriggerHtml(lookup: PartialFunction[String, String]): Handler =
    triggerId(idMap =>
      request => Task(
        webReply
          .buildHtml("scheduler/_trigger.html", I18N.getAcceptLanguage(request), idMap orElse lookup)
          .map(HtmlResponseBuilder(_))
          .getOrElse(NotFoundResponse())
      ))

  /**
   * Same as buildTriggerHtml, but renders _calendar.html with calendarId taken from the path.
   */
  def buildCalendarHtml(lookup: PartialFunction[String, String]): Handler =
    calendarId(idMap =>
      request => Task(
        webReply
          .buildHtml("scheduler/_calendar.html", I18N.getAcceptLanguage(request), idMap orElse lookup)
          .map(HtmlResponseBuilder(_))
          .getOrElse(NotFoundResponse())
      ))

  def loadStatus(user: User): Handler = { _ =>
    toResponse(statusManager.loadStatus(user))
  }

  def loadForecast(user: User): Handler = { _ =>
    toResponse(Forecaster(user))
  }

  /**
   * The path segment is passed on unchanged as the key for the logs.
   */
  def loadETLLogs(user: User): Handler = GravityHelper.seg1 { seg => _ =>
    toResponse(statusManager.loadLogs(user, seg.value))
  }

  /**
   * The path segment is passed on unchanged to LoadJobInfo.
   */
  def loadReportLogs(user: User): Handler = GravityHelper.seg1 { seg => _ =>
    toResponse(LoadJobInfo(user, seg.value))
  }

  def loadChainsets(user: User): Handler = { _ =>
    toResponse(chainSetManager.loadChainsets(user))
  }

  /**
   * The two queries run one after the other, and the rml paths come before the docx paths. The
   * reply is a flat JSON array of path strings.
   */
  def loadReports(user: User): Handler = { _ =>
    val all = for {
      rml <- repository.getByExtensionO(user, "rml").map(p => Json.fromString(p.toString)).toListL
      docx <- repository.getByExtensionO(user, "docx").map(p => Json.fromString(p.toString)).toListL
    } yield rml ++ docx

    all.map(paths => GravityResponse.json(Json.fromValues(paths)))
  }

  /**
   * On success the reply is an empty default response. Exceptions are logged and returned as a 400
   * carrying their message; throwables that are not Exceptions are not matched and still fail the
   * task.
   */
  def runNowById(user: User): Handler = GravityHelper.seg1 { seg => _ =>
    RunNow.byId(this, user, seg.value)
      .as(GravityResponse())
      .onErrorRecover {
        case e: Exception =>
          log.error(s"Error in run-now-by-id: $e", e)
          BadRequestResponse(s"Error: ${e.getMessage}")
      }
  }

  /**
   * Same handling as runNowById, except that the segment is looked up as a trigger name.
   */
  def runNowByName(user: User): Handler = GravityHelper.seg1 { seg => _ =>
    RunNow.byName(this, user, seg.value)
      .as(GravityResponse())
      .onErrorRecover {
        case e: Exception =>
          log.error(s"Error in run-now-by-name: $e", e)
          BadRequestResponse(s"Error: ${e.getMessage}")
      }
  }

  /**
   * Takes the raw text body as the cron expression and answers at once through the private
   * overload above.
   */
  def validateCron: Handler = GravityHelper.withTextBody {
    cron => _ => Task.now(validateCron(cron))
  }

}

/**
 * Every setting is lazy, so the first access needs a Typesafe Config already registered in Elixir.
 */
object SchedulerModule {

  lazy val rootConfig: com.typesafe.config.Config = Elixir.get[com.typesafe.config.Config]

  lazy val config: com.typesafe.config.Config =
    rootConfig.getConfig("ambience.scheduler")

  /**
   * Read as milliseconds, so a setting of "5s" gives 5000.
   */
  lazy val MISFIRE_THRESHOLD: Long =
    config.getDuration("delayMisfireThreshold", MILLISECONDS)

  lazy val MAX_DELAY_ERRORS: Int =
    config.getInt("maxDelayErrors")

  /**
   * Turns the java.time.Duration from config into a Scala FiniteDuration.
   */
  lazy val DatabaseRecoveryRetryInterval: FiniteDuration = {
    config
      .getDuration("databaseRecoveryRetryInterval")
      .toScala
  }

  lazy val enabled: Boolean = config.getBoolean("enabled")

  lazy val SystemId: String             = rootConfig.getString("ambience.systemId")
  lazy val AuditComponent: Component    = Component("scheduler", "main")

  /**
   * Number of years from the windowYears setting.
   * Minimum is always 1 year
   */
  lazy val WindowYears: Int = math.max(1, config.getInt("windowYears"))

  lazy val SUMMARY_COUNT: Int           = config.getInt("summaryCount")

  /**
   * Writes each 64-bit integer as a plain JSON number. Each date is written as an object holding
   * its milliseconds, so a value of 1000 becomes {"$date": 1000}.
   */
  lazy val mongoJsonWriterSettings: org.bson.json.JsonWriterSettings = {
    import java.lang.{Long => JLong}

    import org.bson.json.{JsonWriterSettings, StrictJsonWriter}

    JsonWriterSettings
      .builder()
      .int64Converter(
        (value: JLong, writer: StrictJsonWriter) => writer.writeNumber(value.toString)
      )
      .dateTimeConverter(
        (value: JLong, writer: StrictJsonWriter) => {
          writer.writeStartObject()
          writer.writeNumber("$date", value.toString)
          writer.writeEndObject()
        }
      )
      .build()
  }

  /**
   * Serialises the document with the writer settings above.
   */
  def bsonToJson(document: org.mongodb.scala.bson.collection.immutable.Document): String = {
    document.toJson(mongoJsonWriterSettings)
  }

  def bsonToJsonObj(document: BsonValue): Json = BsonTransform.toJson(document)

  import scala.jdk.CollectionConverters._

  /**
   * Computed once per JVM. The sorted zone ids are quoted and joined into a JavaScript array
   * literal, so ids A and B give ["A","B"].
   */
  lazy val timeZonesString: String = {

    ZoneId
      .getAvailableZoneIds()
      .asScala
      .toList
      .sorted
      .map(s => s""""$s"""")
      .mkString("[", ",", "]")
  }

  /**
   * Chained first in handleExtras and filled into the templates' elx.timezones.
   */
  val handleTimeZones: PartialFunction[String, String] = {
    case "elx-timezones" => timeZonesString
  }

  /**
   * Supplies elx.mimeTypes to the templates from RenderMimeTypes.JsonString.
   */
  val handleMimeTypes: PartialFunction[String, String] = {
    case "elx-mimeTypes" => RenderMimeTypes.JsonString
  }

}
