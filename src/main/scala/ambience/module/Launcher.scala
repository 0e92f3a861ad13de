/*
 * Boots the server. main loads the config, writes a copy to log/current-config.txt unless that is
 * turned off, and builds a Launcher, whose constructor does all the startup work. init registers
 * services with Elixir in dependency order: config and clock first, then MongoDB, then the
 * services that use them. It then fetches a few services to build them early and runs a blocking
 * startup Task chain: privileges, user access, the 60-second tick, a Ready event, and HTTP. If
 * MongoDB can't be reached or the OAuth2 client class can't be loaded, the JVM exits with -1.
 */
package ambience
package module

import java.io.File
import java.nio.file.Files

import agenda.AmbienceAgenda
import api._
import arch.SideEffect
import com.alvator.arch.{Clock, CustomSysConfig, Elixir, LoggingHelper2, MinuteMinder, NullMinuteMinder, SystemClock, SystemConfig}
import com.alvator.arch.info.{JVMMinuteMinder, RunInfo, RunMode}
import com.alvator.codex.CodexDB
import com.alvator.codex.mongodb.MongoDBCodexDB
import com.typesafe.config.Config
import framework._
import com.alvator.gravity.netty4.{NettyServer, RunningProcess}
import housekeeping.{CollectionCleaner, TempCleaner}
import com.alvator.mail.{ElxMail, MailSender}
import module.impl.{AmbienceActivityLog, AmbienceAuditAppender}
import monix.eval.Task
import monix.execution.Scheduler
import com.alvator.mongodb.{MongoDB, MongoDBEventAppender, MongoDBMinuteMinder}
import org.mongodb.scala.bson.collection.Document
import queue.{SystemQueueManager, SystemQueueManagerImpl}
import session.{IdleWatcher, SessionManager, SessionManagerImpl}
import sso.client.{MongoDBSSOClientState, SSOClientState}
import util.DBHelper
import com.alvator.webserver.{FileWebTree, WebReply, WebTree}

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object Launcher extends LoggingHelper2 {

  def main(args: Array[String]): Unit = {
    SetupMinMaxThreads.run()
    val myConfig = ConfigLoader.config
    // If the key is missing or is not a boolean, the Try fails and the default is true, so the
    // config is written unless it is turned off explicitly.
    val logCurrentConfig = Try(myConfig.getBoolean("ambience.log-current-config")).toOption.getOrElse(true)
    log.info("Log current config: " + logCurrentConfig)
    if (logCurrentConfig) {
      val logDir = new File("log")
      // mkdir returns false when the directory already exists, and that result is ignored.
      // Files.write with no options truncates the file, so each start replaces the previous dump.
      logDir.mkdir()
      val latestConfig = new File(logDir, "current-config.txt")
      Files.write(latestConfig.toPath, myConfig.root.render.getBytes("UTF-8"))
    }

    new Launcher(myConfig)
  }

  /**
   * getMongoDB returns an Either. Right is registered as the MongoDB instance. Left is logged and
   * the process exits, so no later registration runs without a database.
   */
  def registerMongoDB(config: Config): Unit = {
    log.info("Registering MongoDB")
    val mongoDB = MongoDBManager.getMongoDB(new CustomSysConfig(config))
    mongoDB match {
      case Right(mongoDB) =>
        Elixir.registerInstance[MongoDB](mongoDB)

      case Left(msg) =>
        log(msg)
        System.exit(-1)
    }
  }
}

class Launcher(config: Config) {
  import Launcher.{log, registerMongoDB}

  log.info("Launcher invoked")
  StartupTests.run(config)

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * These are lazy, so each key is read on first use, from init or from a tick, and not while the
   * object is being constructed.
   */
  lazy val MinuteMinderEnabled = config.getBoolean("ambience.minute-minder.enabled")
  lazy val PingEnabled = config.getBoolean("elixir.mongo.ping.enabled")
  lazy val PingAlertDuration = config.getDuration("elixir.mongo.ping.alert", MILLISECONDS)
  lazy val EventBusPollingOverride = config.getBoolean("ambience.event-bus.polling-override")

  val RetainStdErr = config.getBoolean("ambience.retain-std-err")
  val LogStdErr = config.getBoolean("ambience.log-std-err")
  if (LogStdErr) SideEffect.run[SystemErrorLogging](new SystemErrorLogging(RetainStdErr))

  /**
   * This must stay above init(). A var declared after that call would be set to None after init
   * ran, which would lose the server handle stored by startHttp.
   */
  private var runningProcess: Option[RunningProcess] = None

  init()

  def init(): Unit = {
    Elixir.registerInstance[Config](config)
    Elixir.register[RunMode, AmbienceRunMode]
    Elixir.register[SystemConfig, AmbienceSystemConfig]

    // ensure that SystemClock is used
    Elixir.registerInstance[Clock](SystemClock)

    registerMongoDB(config)
    Elixir.register[CodexDB, MongoDBCodexDB]

    // The check comes right after registration, so the validity test runs before any service that
    // needs the database is registered.
    ensureMongoDBAvailable()

    Elixir.register[LicenceConfig, DefaultLicenceConfig]
    Elixir.register[ModuleControl, DefaultModuleControl]
    val licenceManager = Elixir.get[ModuleControl]

    val projectConfig = new ProjectConfig(config, licenceManager)
    Launcher.log.info("MongoDB Name: "+projectConfig.MongoDatabase)

    Elixir.registerInstance[ProjectConfig](projectConfig)

    Elixir.register[RunInfo, CodexRunInfo]
    Elixir.registerInstance[Launcher](this)

    AmbienceAuditAppender.register(config)
    Elixir.register[MongoDBEventAppender] // Event log appender
    if (MinuteMinderEnabled) Elixir.register[MinuteMinder, MongoDBMinuteMinder]
    else Elixir.registerInstance[MinuteMinder](NullMinuteMinder)

    Elixir.register[MailSender, ElxMail]
    Elixir.register[UserDB, AmbienceUserDB]
    Elixir.register[APITokenDB, APITokenCodexDB]

    Elixir.registerInstance[WebTree](new FileWebTree(projectConfig.WebRootDir))
    Elixir.register[WebReply]
    Elixir.register[GetFromDirectory, DefaultGetFromDirectory]

    Elixir.register[SSOClientState, MongoDBSSOClientState]
    Launcher.this.registerOAuth2(projectConfig)

    Elixir.register[AmbienceAgenda]
    Elixir.register[SessionManager, SessionManagerImpl]
    Elixir.register[RemoteClientManager, RemoteClientManagerImpl]

    Elixir.register[CoreRoute]

    Elixir.registerInstance[ModuleRegister](Module.build(projectConfig.ModuleClasses))
    Elixir.register[JVMMinuteMinder]

    // Disk cleaner
    Elixir.register[TempCleaner]
    Elixir.register[CollectionCleaner]
    AmbienceActivityLog.register(config)

    Elixir.registerInstance[WebStore](WebStoreAPI)
    Elixir.registerInstance[I18NAPI](I18NResourceAPI)
    Elixir.registerInstance[SecureWebStore](SecureWebStoreAPI)
    Elixir.registerInstance[BinaryStore](BinaryStoreAPI)

    // HAEventBus2 is chosen only when the polling override is off and DBHelper reports MongoDB. In
    // every other case HAEventBus is used.
    if (!EventBusPollingOverride && DBHelper.IsMongoDB) Elixir.register[EventBus, HAEventBus2]
    else Elixir.register[EventBus, HAEventBus]

    Elixir.register[SystemQueueManager, SystemQueueManagerImpl]
    Elixir.register[IdleWatcher]

    // Get the event appender to start it.
    Elixir.get[MongoDBEventAppender]

    val codexDB = Elixir.get[CodexDB]
    // The Task is started and its Future is dropped. Startup does not wait for the maintenance
    // flag to load, and any failure is not seen here.
    MaintenanceMode.initEnabledT(codexDB).runToFuture(Scheduler.global)

    val cleaner = Elixir.get[TempCleaner]
    val collectionCleaner = Elixir.get[CollectionCleaner]

    // Looked up so the activity log is built at start, like the cleaners above.
    val activityLog = Elixir.get[ActivityLog]

    // Elixir.get fails when no Lifecycle is registered, and NoLifecycle is then registered as a
    // fallback. If that registration itself fails, its Try hides the failure.
    Try(Elixir.get[Lifecycle]) match {
      case Success(_) => // custom lifecycle has been registered
      case Failure(_) =>
        Launcher.log.info("Registering NoLifecycle")
        Try(Elixir.registerInstance[Lifecycle](NoLifecycle))
    }

    val manager = Elixir.get[SystemQueueManager]

    val startup =
      for {
        _ <- Task.now(Launcher.log.info("Launcher running"))
        _ <- LaunchHelper.setupPrivileges()
        _ <- Task.now(Launcher.log.info("Privileges configured"))
        _ <- LaunchHelper.setupUserAccess()
        _ <- Task.now(Launcher.log.info("User access configured"))
        _ <- startScheduler()
        _ <- Task.now(Launcher.log.info("Scheduler running"))
        _ <- startEventBus()
        _ <- Task.now(Launcher.log.info("Event bus running"))
        _ <- startHttp()
        _ <- Task.now(Launcher.log.info("Launcher complete"))
      } yield ()
    // Blocks this constructing thread until the chain ends. A failed step throws out of init, and
    // so out of the Launcher constructor.
    startup.runSyncUnsafe(Duration.Inf)
  }

  /**
   * The Task returns as soon as the job is scheduled. The Cancelable from scheduleAtFixedRate is
   * not kept.
   */
  def startScheduler(): Task[Unit] = Task {
    val jvmMinuteMinder = Elixir.get[JVMMinuteMinder]
    val ambienceAgenda = Elixir.get[AmbienceAgenda]
    val idleWatcher = Elixir.get[IdleWatcher]

    // The first tick runs at once, and later ticks run every 60 seconds. Errors are logged inside
    // the job, so they never escape the scheduled task.
    scheduler.scheduleAtFixedRate(FiniteDuration(0, SECONDS), FiniteDuration(60, SECONDS)) {
      Try {
        tick(jvmMinuteMinder, ambienceAgenda, idleWatcher)
      } recover {
        case ex => log.error("Error in tick logic: " + ex, ex)
      }
    }
  }

  def startEventBus(): Task[Unit] = Task {
    // Publishes the kernel Ready event with an empty document, after the scheduler is already
    // running.
    Elixir.get[EventBus].addEvent(KernelConstants.Ready, Document())
  }

  def registerOAuth2(projectConfig: ProjectConfig): Unit = {
    log.info("Registering CustomOAuth2Client")
    // With auto-login on, AutoAuth2Client is registered. Otherwise the class named in the config
    // is loaded and initialised through the thread's context class loader. If the class can't be
    // found, the other branch runs and the process exits.
    if (projectConfig.AutoLoginEnabled) Elixir.register[CustomOAuth2Client, AutoAuth2Client]
    else {
      val clsName = projectConfig.config.getString("ambience.launcher.oauth2client")
      Try(Class.forName(clsName, true, Thread.currentThread.getContextClassLoader)) match {
        case Success(cls) =>
          log.info("CustomOAuth2Client using "+clsName)
          Elixir.register(classOf[CustomOAuth2Client], cls.asSubclass(classOf[CustomOAuth2Client]))

        case other =>
          log.error("CustomOAuth2Client unable to use "+clsName+": "+other)
          System.exit(-1)
      }
    }
  }

  def ensureMongoDBAvailable(): Unit = {
    val mongoDB = Elixir.get[MongoDB]
    log.info("Ensuring MongoDB connection available...")
    if (!mongoDB.isValid) {
      log.error("Terminating due to MongoDB connection failure")
      System.exit(-1)
    }
    else log.info("MongoDB connection established")
  }

  /**
   * These run one after another. If jvmMinuteMinder.tick throws, the agenda and idle watcher skip
   * that minute, and the error is logged by the caller.
   */
  def tick(jvmMinuteMinder: JVMMinuteMinder, ambienceAgenda: AmbienceAgenda, idleWatcher: IdleWatcher): Unit = {
    if (PingEnabled) {
      PingAlert.run(PingAlertDuration)
    }
    jvmMinuteMinder.tick()
    ambienceAgenda.tick()
    idleWatcher.tick()
  }

  /**
   * When binding is disabled, this returns Task.never. The chain in init then never finishes:
   * "Launcher complete" is never logged and runSyncUnsafe keeps the main thread parked, while
   * ticks go on running on the global scheduler.
   */
  def startHttp(): Task[Unit] = {
    val coreRoute = Elixir.get[CoreRoute]
    val projectConfig = Elixir.get[ProjectConfig]
    if (projectConfig.BindEnabled) {
      Task {
        log.info("Running with WebRoot: "+projectConfig.WebRootDir.getCanonicalPath)
        log.info("Server listening on "+projectConfig.BindAddress+", "+projectConfig.BindPort)
        // The handle is stored so that terminateWeb can shut the server down later.
        runningProcess = Some(NettyServer.run(coreRoute.handler))
      }
    }
    else {
      log.info("Server web binding disabled")
      Task.never[Unit]
    }
  }

  /**
   * If runningProcess is None, because binding is disabled or HTTP was never started, this
   * completes right after logging.
   */
  def terminateWeb(projectConfig: ProjectConfig): Task[Unit] = Task {
    log.info("Terminating Webserver")
  }
  .flatMap(_ => runningProcess.map(_.shutdownT()).getOrElse(Task.unit).map(_ => ()))

  /**
   * The Future runs on the implicit scheduler, and this method returns at once. Elixir.shutdown
   * runs after a one-second sleep.
   */
  def shutdown(): Unit = Future {
    Thread.sleep(1000)
    Elixir.shutdown()
  }
}
