/*
 * Runs one scheduled trigger. Firing is a Runnable whose run wraps doRun in the Lifecycle job
 * runner and fires it without waiting. doRun asks the FiringComputer whether the trigger may
 * start, then loads the trigger document and its enabled owner and parses the JSON parameters. It
 * runs either a report job or an ETL batch, calls onStop with the captured start time and notifies
 * people when an ETL fails. runNow follows the same path on demand but returns the result and
 * re-raises errors, and failures reset the in-progress flag through forceInProgressFalse, except
 * Mongo timeouts, which go to WaitForDatabaseRecovery.
 */
package ambience.scheduler

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}
import java.util.Locale

import ambience.api.Jobs.{JobDefinition, JobId, RunRequest}
import ambience.api.Notifications.Source
import ambience.api.{Jobs, Lifecycle, Notifications}
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.notify.ProductionNotifications
import ambience.scheduler.Collections.{etlJobsCltnT, triggersCltnT}
import ambience.scheduler.Firing._
import ambience.scheduler.Defns._
import ambience.scheduler.Model.{Trigger, TriggerIdName}
import ambience.scheduler.report.ReportUtils
import com.alvator.arch.{Clock, Elixir, Finished, LoggingHelper2}
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexUpdate.{Combine, Set}
import com.mongodb.MongoTimeoutException
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Each instance serves one trigger; every lookup, log line and tag uses tidn's id and name.
 */
class Firing(clock: Clock, fc: FiringComputer, tidn: TriggerIdName) extends Runnable with LoggingHelper2 {

  /**
   * Taken from the FiringComputer and used implicitly by runAsyncAndForget and runToFuture below.
   */
  implicit val scheduler: Scheduler = fc.scheduler

  /**
   * Errors escaping the Lifecycle runner are only logged, because nothing awaits this
   * fire-and-forget task.
   */
  override def run(): Unit =
    Elixir.get[Lifecycle]
      .runJob(doRun())
      .onErrorHandle(ex => log.error(s"runJob error: $ex", ex))
      .runAsyncAndForget

  //
  // The Task returned by this method is responsible for handling all
  // its exceptions. The method from which this task is obtained then
  // sets up the task for asynchronous execution.
  //
  def doRun(): Task[Unit] = {
    log.info(s"Firing ${tidn.name}")
    // When okToStart is false the run ends quietly, without touching the in-progress flag.
    fc.okToStart(tidn)
      .flatMap { okToStart =>
        if (okToStart) {
          for {
            trigger     <- getTrigger()
            user        <- getUser(trigger)
            _           <- Task(log.info(s"Trigger ${trigger.name} is ok to run for owner ${user.name}"))
            // The start time is taken after the owner is resolved and is later handed to
            // fc.onStop.
            startTime   <- Task(clock.now)
            params      <- parseParams(trigger)
            triggerResult <- runJob(user, trigger, params, "scheduled")
            // onStop runs only when runJob succeeds; if runJob fails, the error handlers below
            // reset the in-progress flag instead.
            _           <- fc.onStop(trigger, startTime)
            _           <- handleTriggerResult(user, triggerResult)
          } yield ()
        } else Task.unit
      }
      .onErrorHandleWith {
        // FiringException comes from error(), raised for a missing or unparseable trigger, an
        // unavailable owner or bad parameters.
        case ex: FiringException =>
          log.error(s"Trigger ${tidn.name} FiringException: ${ex.getMessage}")
          fc.forceInProgressFalse(tidn)

        // A database timeout leaves the flag alone and hands recovery to WaitForDatabaseRecovery.
        case ex: MongoTimeoutException =>
          log.error(s"Trigger ${tidn.name} [MongoTimeoutException]")
          WaitForDatabaseRecovery(fc, tidn, ex)

        case ex =>
          log.error(s"Trigger ${tidn.name} Unexpected exception: $ex", ex)
          // A failure of the reset itself is swallowed, so the task still completes normally.
          fc.forceInProgressFalse(tidn).onErrorHandle(_ => ())
      }
  }

  /**
   * Both a missing document and one that toTrigger can't parse become a FiringException.
   */
  def getTrigger(): Task[Trigger] =
    triggersCltnT
      .flatMap(_.findO(Eq("_id", BsonString(tidn._id))).firstOptionL)
      .flatMap {
        case Some(d) =>
          FiringComputer.toTrigger(d) match {
            case Some(t) => Task.now(t)
            case None    => error(s"Can't parse trigger ${tidn._id}")
          }
        case None    => error(s"Can't load trigger ${tidn._id} (${tidn.name})")
      }

  def handleTriggerResult(user: UserDB.User, result: TriggerResult): Task[Unit] =
    result match {
      // Case order matters: a non-Completed ETL status matches here first, and every other ETL
      // result falls to the next case. Report results are ignored whether they succeed or fail.
      case ETLTriggerResult(jobDef) if jobDef.status != "Completed" =>
        notifyOwnerAndProductionManagers(user, jobDef)
      case ETLTriggerResult(_) =>
        Task.unit
      case ReportTriggerResult(Left(err)) =>
        Task.unit
      case ReportTriggerResult(Right(_)) =>
        Task.unit
    }

  /**
   * The owner is messaged directly only when not a production manager, while the production
   * channel is always sent the same message.
   */
  def notifyOwnerAndProductionManagers(user: UserDB.User, jobDef: JobDefinition): Task[Unit] = {
    val msg = Notifications.SimpleMessage(
      s"Scheduled ETL failed. Trigger: ${tidn.name}",
      s"${condenseForUserConsumption(jobDef).spaces2}"
    )

    for {
      _ <- if (!isProductionManager(user))
        Notifications.notify(user, Notifications.Error, NotificationsSource, msg)
      else
        Task.unit

      _ <- ProductionNotifications.send(Notifications.Error, NotificationsSource, msg)
    } yield ()
  }

  def isProductionManager(user: UserDB.User): Boolean =
    // Outside production mode this is always false, so every owner gets the direct notification.
    if (!ProductionNotifications.ProductionMode)
      false
    else
      user.privileges.contains("mod-production-manager")

  def runNow(user: User): Task[TriggerResult] = Elixir.get[Lifecycle].runJob(doRunNow(user))

  /**
   * Unlike doRun, the caller supplies the user and no failure notification is sent; the result is
   * returned and every error is re-raised.
   */
  def doRunNow(user: User): Task[TriggerResult] = {
    log.info(s"Firing ${tidn.name} now")
    fc.okToRunNow(tidn)
      .flatMap { okToRunNow =>
        if (okToRunNow) {
          for {
            trigger     <- getTrigger()
            _           <- Task(log.info(s"Trigger ${trigger.name} is ok to run now for user ${user.name}"))
            startTime   <- Task(clock.now)
            params      <- parseParams(trigger)
            result      <- runJob(user, trigger, params, "run-now")
            _           <- fc.onStop(trigger, startTime)
          } yield result
        } else {
          // Raising IllegalStateException sends this case to the warn-only handler, which does not
          // reset the in-progress flag.
          Task.raiseError[TriggerResult](new IllegalStateException(s"Trigger ${tidn.name} okToRunNow check failed"))
        }
      }
      .onErrorHandleWith {
        // Any IllegalStateException raised inside the for-comprehension also lands here and
        // likewise skips forceInProgressFalse.
        case ex: IllegalStateException =>
          log.warn(ex.getMessage)
          Task.raiseError[TriggerResult](ex)

        case ex: FiringException =>
          log.error(s"Trigger ${tidn.name} FiringException: ${ex.getMessage}")
          fc.forceInProgressFalse(tidn).flatMap(_ => Task.raiseError[TriggerResult](ex))

        case ex =>
          log.error(s"Trigger ${tidn.name} Unexpected exception: $ex", ex)
          fc.forceInProgressFalse(tidn).flatMap(_ => Task.raiseError[TriggerResult](ex))
      }
  }

  def error[T](msg: String): Task[T] = Task.raiseError[T](new FiringException(msg))

  def parseParams(t: Trigger): Task[Json] =
    // The stored parameters must be JSON text: {"a":1} parses to an object, while a=1 fails and
    // becomes a FiringException naming the raw string.
    parse(t.job.parameters) match {
      case Right(params) => Task.now(params)
      case Left(err)     => error(s"Trigger ${t.name} has unparseable parameters: ${t.job.parameters}: $err")
    }

  def getUser(t: Trigger): Task[User] =
    // A None from filterEnabled, whatever its cause, makes the firing fail with FiringException.
    UserDB.filterEnabled(Elixir.get[UserDB].getUserById(t.owner)).flatMap(_ match {
      case Some(user) => Task.now(user)
      case None       => error(s"Trigger ${t.name} owner not available: ${t.owner}")
    })

  def runJob(user: UserDB.User, t: Trigger, params: Json, mode: String): Task[TriggerResult] =
    // A non-empty report field selects a report run; otherwise the trigger's chainset and chain
    // are run as an ETL batch.
    if (t.job.report.nonEmpty) {
      val runRequest = RunReportRequest(
        report = t.job.report,
        mimeType = t.job.mimeType,
        init = params,
        mode = mode
      )
      ReportUtils.runReportJob(user, t, runRequest)
    } else {
      val runRequest = RunRequest(
        t.job.chainset,
        t.job.chain,
        params,
        None,
        mode
      )
      runETLJob(user, runRequest)
    }

  def runETLJob(user: User, runRequest: RunRequest): Task[TriggerResult] = {
    val jobModule = Elixir.get[Jobs]
    for {
      _ <- Task(log.info(s"Trigger ${tidn.name} runBatch starting"))
      // addTriggerInfo is passed to runBatch and is also called again after the batch returns;
      // both calls just set the same two fields.
      jobDef <- jobModule.runBatch(user, runRequest, addTriggerInfo)
      _ <- Task(log.info(s"Trigger ${tidn.name} completed successfully jobId=${JobId(jobDef.id)}"))
      _ <- addTriggerInfo(jobDef)
    } yield ETLTriggerResult(jobDef)
  }

  /**
   * Tags the ETL job document with the trigger's id and name. A matched count other than 1 only
   * produces diagnostic logging, and Finished is returned either way.
   */
  def addTriggerInfo(jobDef: JobDefinition): Task[Finished] = {
    val updates = Combine(
      Set("triggerId", BsonString(tidn._id)),
      Set("triggerName", BsonString(tidn.name))
    )

    etlJobsCltnT.flatMap { coll =>
      coll.updateOneT(Eq("_id", BsonString(jobDef.id)), updates)
        .map { reply =>
          if (reply.getMatchedCount != 1) {
            log.warn(s"addTriggerInfo: unable to set trigger information into ${JobId(jobDef.id)}")
            log.info(
              s"reply has matchedCount=${reply.getMatchedCount} modifiedCount=${reply.getModifiedCount}")
            val task = etlJobsCltnT.flatMap(_.findO(Eq("_id", BsonString(jobDef.id))).toListL)
            // Blocks for up to 10 seconds inside map; a timeout throws, and that fails the
            // returned Task.
            val docs = Await.result(task.runToFuture, FiniteDuration(10, SECONDS))
            log.info(s"Check for id returns ${docs.size} records")
          }
        }
        .map(_ => Finished)
    }
  }
}

object Firing {
  val NotificationsSource: Source = Source("scheduler")

  class FiringException(msg: String) extends Exception(msg)

  /**
   * The zone is required because an Instant has no date fields of its own; output is ISO local
   * date-time in the host's default zone.
   */
  val Formatter: DateTimeFormatter =
    DateTimeFormatter.ISO_LOCAL_DATE_TIME
      .withLocale(Locale.getDefault())
      .withZone(ZoneId.systemDefault())

  /**
   * A job with no stop time gets an empty string for stopped.
   */
  def condenseForUserConsumption(jd: JobDefinition): Json =
    Json.obj(
      "jobId"       -> Json.fromString(jd.id),
      "owner"       -> Json.fromString(jd.owner),
      "chainSetId"  -> Json.fromString(jd.chainSetId),
      "chainName"   -> Json.fromString(jd.chainName),
      "started"     -> Json.fromString(formatTS(jd.started)),
      "stopped"     -> Json.fromString(jd.stopped.map(formatTS).getOrElse("")),
      "description" -> Json.fromString(jd.description),
      "status"      -> Json.fromString(jd.status))

  /**
   * For example, 0 ms gives 1970-01-01T00:00:00 when the system zone is UTC.
   */
  def formatTS(ms: Long): String =
    Formatter.format(Instant.ofEpochMilli(ms))
}
